/*
 * Carries an optional alipayRequest string, which is null when the response omits it.
 */
package com.garderex.userapp.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class PostalDepositPayResultDto(
    val alipayRequest: String? = null,
)
