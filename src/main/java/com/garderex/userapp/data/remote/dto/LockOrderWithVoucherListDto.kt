package com.garderex.userapp.data.remote.dto

import kotlinx.serialization.Serializable

/** 订单列表：数据可能在 `list` 或 `records` 字段中 */
@Serializable
data class LockOrderWithVoucherListDto(
    val list: List<LockOrderWithVoucherDto>? = null,
    val records: List<LockOrderWithVoucherDto>? = null,
)
