package com.garderex.userapp.data.remote.dto

import kotlinx.serialization.Serializable

/** 分页地址列表 */
@Serializable
data class AddressPageDto(
    val list: List<AddressDto> = emptyList(),
    val page: Int? = null,
    val limit: Int? = null,
    val totalPage: Int? = null,
    val total: Long? = null,
)
