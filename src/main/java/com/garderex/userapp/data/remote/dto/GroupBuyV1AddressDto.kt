/*
 * Maps a serialized group-buy address into the domain model, joining its region fields into
 * display strings.
 */
package com.garderex.userapp.data.remote.dto

import com.garderex.userapp.domain.model.GroupBuyV1Address
import kotlinx.serialization.Serializable

@Serializable
data class GroupBuyV1AddressDto(
    val id: Long,
    val realName: String,
    val phone: String,
    val province: String = "",
    val city: String = "",
    val district: String = "",
    val detail: String = "",
    val isDefault: Boolean = false,
) {
    /**
     * Region parts join with no separator, and the summary puts name and phone first, each
     * followed by a space.
     */
    fun toDomain(): GroupBuyV1Address = GroupBuyV1Address(
        id,
        "$realName $phone $province$city$district$detail",
        isDefault,
        realName,
        phone,
        "$province$city$district$detail",
    )
}
