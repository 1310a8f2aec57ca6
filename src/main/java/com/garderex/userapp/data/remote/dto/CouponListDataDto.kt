/*
 * Deserialized page of coupons; a missing list becomes empty, while missing counts stay null.
 */
package com.garderex.userapp.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class CouponListDataDto(
    val list: List<CouponDto> = emptyList(),
    val count: Int? = null,
    val total: Int? = null,
)
