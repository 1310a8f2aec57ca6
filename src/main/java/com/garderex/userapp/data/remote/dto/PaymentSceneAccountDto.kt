/*
 * Carries one serializable payment account record whose fields are all optional strings.
 */
package com.garderex.userapp.data.remote.dto

import kotlinx.serialization.Serializable

/**
 * Null defaults let JSON omit any key without decoding failing.
 */
@Serializable
data class PaymentSceneAccountDto(
    val code: String? = null,
    val accountRef: String? = null,
    val username: String? = null,
    val account: String? = null,
    val cardNumber: String? = null,
    val bankName: String? = null,
    val transferCode: String? = null,
)
