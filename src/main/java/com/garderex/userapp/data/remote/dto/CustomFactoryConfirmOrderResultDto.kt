/*
 * Holds the result of confirming an order; any field missing from the input decodes as null.
 */
package com.garderex.userapp.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class CustomFactoryConfirmOrderResultDto(
    val alipayRequest: String? = null,
    val orderNo: String? = null,
    val payType: String? = null,
)
