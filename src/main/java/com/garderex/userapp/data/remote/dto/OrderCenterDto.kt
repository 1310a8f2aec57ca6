/*
 * Converts three remote order DTOs into the domain models shown in the order center. Missing text
 * becomes empty and missing numbers take fixed defaults. Numeric strings are parsed with a 0.0
 * fallback, and integer codes are turned into Chinese display labels through private lookup
 * tables. Small helpers normalise image fields and timestamps and format the badge count.
 */
package com.garderex.userapp.data.remote.dto

import com.garderex.userapp.domain.model.FactoryCenterOrder
import com.garderex.userapp.domain.model.GroupBuyingCenterOrder
import com.garderex.userapp.domain.model.LockPriceCenterOrder
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray

private val orderCenterJson = Json {
    ignoreUnknownKeys = true
}

/**
 * Missing text fields become empty strings. A missing quantity counts as 1, and a missing status
 * becomes -1 so it stays apart from real status codes.
 */
fun FactoryOrderItemDto.toCenterDomain(): FactoryCenterOrder =
    FactoryCenterOrder(
        id = id,
        orderNo = orderNo.orEmpty(),
        productName = productName.orEmpty(),
        productImage = productImage.orEmpty(),
        process = process.orEmpty(),
        weightValue = weightValue.orEmpty(),
        quantity = quantity ?: 1,
        status = status ?: -1,
        statusDesc = statusDesc.orEmpty(),
        createTime = createTime.orEmpty(),
    )

/**
 * A missing storePink gives a totalWage of 0.0 and a storePinkId of 0. A totalWage string that is
 * not numeric, such as "abc", also falls back to 0.0.
 */
fun GroupBuyingOrderItemDto.toCenterDomain(): GroupBuyingCenterOrder =
    GroupBuyingCenterOrder(
        id = id,
        combinationName = combinationName.orEmpty(),
        images = parseJsonImageElement(image),
        joinedPeople = joinedPeople ?: 0,
        people = people ?: 0,
        totalWage = storePink?.totalWage?.toDoubleOrNull() ?: 0.0,
        purchaseQuantity = purchaseQuantity ?: 1,
        status = status ?: 0,
        pinkId = storePink?.id ?: 0L,
    )

/**
 * A null metalType is stored as 1 and gets the default label from the else branch. A null status
 * is read as 0 both for the stored value and for its text.
 */
fun LockPriceTransferOrderDto.toCenterDomain(): LockPriceCenterOrder =
    LockPriceCenterOrder(
        id = id,
        orderNo = orderNo.orEmpty(),
        metalType = metalType ?: 1,
        metalLabel = lockPriceMetalLabel(metalType),
        weightGrams = weight ?: 0.0,
        lockPriceYuan = lockPrice?.toDoubleOrNull() ?: 0.0,
        totalAmountYuan = totalAmount?.toDoubleOrNull() ?: 0.0,
        accumulateType = accumulateType ?: 0,
        accumulateLabel = lockPriceAccLabel(accumulateType),
        status = status ?: 0,
        statusText = lockPriceStatusText(status ?: 0),
        createTime = formatLockPriceTime(createTime),
        expireTime = expireTime.orEmpty(),
    )

/**
 * Any code other than 2 or 3, including null, falls through to the else label.
 */
private fun lockPriceMetalLabel(type: Int?): String = when (type) {
    2 -> "铂金"
    3 -> "白银"
    else -> "黄金"
}

private fun lockPriceAccLabel(type: Int?): String = when (type) {
    1 -> "成长"
    2 -> "理财"
    3 -> "消费"
    4 -> "幸运"
    else -> "买金"
}

fun lockPriceStatusText(status: Int): String = when (status) {
    0 -> "已锁价"
    1 -> "待审核"
    2 -> "已过期"
    3 -> "已取消"
    4 -> "已完成"
    else -> "未知状态"
}

// Turns an ISO-like timestamp into "yyyy-MM-dd HH:mm:ss".
private fun formatLockPriceTime(raw: String?): String {
    if (raw.isNullOrBlank()) return ""
    // take(19) keeps exactly the length of "yyyy-MM-dd HH:mm:ss" and cuts off fractional seconds
    // and zone suffixes. Shorter input is returned unchanged apart from the T replacement.
    return raw.replace('T', ' ').take(19)
}

// Malformed JSON yields an empty list instead of an error.
private fun parseJsonImageList(raw: String?): List<String> {
    if (raw.isNullOrBlank()) return emptyList()
    return runCatching {
        // A root that is not an array makes jsonArray throw, and runCatching turns that into an
        // empty list. Non-primitive and blank entries are dropped.
        orderCenterJson.parseToJsonElement(raw).jsonArray.mapNotNull { element ->
            (element as? JsonPrimitive)?.content?.trim()?.takeIf { it.isNotEmpty() }
        }
    }.getOrDefault(emptyList())
}

// Accepts either a JSON array of image URLs or a single URL string.
private fun parseJsonImageElement(raw: JsonElement?): List<String> {
    if (raw == null) return emptyList()
    // Objects yield no URLs. A single string yields a one-element list, or an empty list when it
    // is blank.
    return when (raw) {
        is JsonArray -> raw.mapNotNull { element ->
            (element as? JsonPrimitive)?.content?.trim()?.takeIf { it.isNotEmpty() }
        }
        is JsonPrimitive -> listOfNotNull(raw.content.trim().takeIf { it.isNotEmpty() })
        else -> emptyList()
    }
}

// Badge text: empty for zero, capped at "99+".
fun formatOrderCenterBadge(count: Int): String {
    // Negative counts are clamped to 0, so -3 gives "". A count of 150 gives "99+" and a count of
    // 7 gives "7".
    val n = count.coerceAtLeast(0)
    if (n <= 0) return ""
    if (n > 99) return "99+"
    return n.toString()
}
