package com.garderex.userapp.data.remote.dto

import kotlinx.serialization.Serializable

/** 地区树节点，child 为下级地区 */
@Serializable
data class AddressRegionDto(
    val name: String = "",
    val cityId: Long? = null,
    val child: List<AddressRegionDto>? = null,
)
