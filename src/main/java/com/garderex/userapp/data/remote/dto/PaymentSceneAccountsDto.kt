/*
 * Pairs a payment scene key with its account entries; any field missing from the serialized input
 * decodes as null.
 */
package com.garderex.userapp.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class PaymentSceneAccountsDto(
    val sceneKey: String? = null,
    val methods: List<PaymentSceneAccountDto>? = null
)
