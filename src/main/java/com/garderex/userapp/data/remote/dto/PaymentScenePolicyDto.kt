/*
 * Holds a kotlinx-serializable payment-scene policy whose fields all default to null, so a payload
 * missing any key still decodes.
 */
package com.garderex.userapp.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class PaymentScenePolicyDto(
    val policyConfigured: Boolean? = null,
    val version: Long? = null,
    val scenes: List<PaymentSceneDto>? = null,
)
