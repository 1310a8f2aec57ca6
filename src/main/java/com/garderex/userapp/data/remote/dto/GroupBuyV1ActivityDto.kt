package com.garderex.userapp.data.remote.dto

import com.garderex.userapp.domain.model.GroupBuyV1Activity
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/** V1 拼团活动 DTO。 */
@Serializable
data class GroupBuyV1ActivityDto(
    val id: Long,
    val name: String,
    val productName: String = "",
    val mainImage: String = "",
    val weight: JsonElement? = null,
    val lockedGoldPrice: JsonElement? = null,
    val unitDeposit: JsonElement? = null,
    val paidPeople: Int = 0,
    val targetPeople: Int = 0,
    val userLimit: Int = 1,
    val endTime: String = "",
    val eligibility: String = "ALL",
    val registeredFrom: String? = null,
    val registeredTo: String? = null,
    val availableActions: List<String> = emptyList(),
    val startTime: String = "",
    val statusName: String = "",
    val displayPeople: Int? = null,
    val activityDetail: String? = null,
    val hasExited: Boolean = false,
    val serverTime: String = "",
    val specName: String = "",
    val metalCode: String? = "AU",
    val registrationEligible: Boolean = true,
    val status: String = "",
    val excludePurchasedUsers: Boolean = false,
    val purchaseEligible: Boolean? = true,
    val purchaseIneligibleReason: String? = null,
    val productType: String = "METAL",
    val originalPrice: JsonElement? = null,
    val groupPrice: JsonElement? = null
) {
    /**
     * paidPeople takes displayPeople when it is non-null and falls back to paidPeople otherwise. A
     * null purchaseEligible counts as eligible, since only an explicit false is rejected. joinable
     * needs all three conditions: the user has not exited, purchaseEligible is not false, and
     * availableActions contains the exact string "JOIN". For example, hasExited=false,
     * purchaseEligible=null and actions ["JOIN","SHARE"] give joinable=true. The same input with
     * purchaseEligible=false gives joinable=false.
     */
    fun toDomain(): GroupBuyV1Activity = GroupBuyV1Activity(
        id = id,
        name = name,
        productName = productName,
        image = mainImage,
        weight = weight.text(),
        price = lockedGoldPrice.text(),
        deposit = unitDeposit.text(),
        people = displayPeople ?: paidPeople,
        target = targetPeople,
        limit = userLimit,
        endTime = endTime,
        eligibility = eligibility,
        registeredFrom = registeredFrom.orEmpty(),
        registeredTo = registeredTo.orEmpty(),
        canJoin = !hasExited && purchaseEligible != false && "JOIN" in availableActions,
        startTime = startTime,
        statusName = statusName,
        activityDetail = activityDetail.orEmpty(),
        hasExited = hasExited,
        serverTime = serverTime,
        specName = specName,
        metalCode = metalCode.orEmpty(),
        registrationEligible = registrationEligible,
        status = status,
        excludePurchasedUsers = excludePurchasedUsers,
        purchaseEligible = purchaseEligible != false,
        purchaseIneligibleReason = purchaseIneligibleReason.orEmpty(),
        productType = productType,
        originalPrice = originalPrice.text(),
        groupPrice = groupPrice.text()
    )
}
