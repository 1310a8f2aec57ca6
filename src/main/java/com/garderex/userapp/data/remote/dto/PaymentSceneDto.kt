/*
 * Describes a payment scene by key and name with its method policies; every field is nullable and
 * defaults to null.
 */
package com.garderex.userapp.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class PaymentSceneDto(
    val sceneKey: String? = null,
    val sceneName: String? = null,
    val methods: List<PaymentMethodPolicyDto>? = null
)
