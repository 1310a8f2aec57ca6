/*
 * Decodes one page of WithdrawOrderDto items, where absent lists become empty and absent total or
 * current become null.
 */
package com.garderex.userapp.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class WithdrawOrderPageDto(
    val records: List<WithdrawOrderDto> = emptyList(),
    val list: List<WithdrawOrderDto> = emptyList(),
    val total: Long? = null,
    val current: Int? = null
)
