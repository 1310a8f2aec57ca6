package com.garderex.userapp.data.remote.dto

import kotlinx.serialization.Serializable

/** 形如：`{ "groupList": [ ... ] }`。 */
@Serializable
data class FlashSaleGroupListWrapperDto(
    val groupList: List<FlashSaleGroupDto>? = null,
)
