/*
 * Serializable request body for creating a business order: scene key, order number and payment
 * method are required, while the policy scene key and deduction count are optional and default to
 * null.
 */
package com.garderex.userapp.data.remote.dto

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The opt-in is needed because EncodeDefault is an experimental kotlinx.serialization API, so
 * using it otherwise raises the opt-in diagnostic.
 */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class CreateYikeBusinessOrderRequest(
    @SerialName("sceneKey")
    val sceneKey: String,
    @SerialName("businessOrderNo")
    val businessOrderNo: String,
    @SerialName("paymentMethod")
    val paymentMethod: String,
    @SerialName("policySceneKey")
    val policySceneKey: String? = null,
    // Left out of the payload entirely when no deduction is requested
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    @SerialName("integralDeductionCount")
    val integralDeductionCount: Int? = null,
)
