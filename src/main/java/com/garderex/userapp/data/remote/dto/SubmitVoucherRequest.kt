/*
 * Request body that kotlinx.serialization turns into JSON, always carrying the lock order, order
 * number, metal type, price, image list and payment method.
 */
package com.garderex.userapp.data.remote.dto

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable

/**
 * Fields marked EncodeDefault NEVER are dropped from the JSON while they still hold their null
 * default, whatever the Json encodeDefaults setting; that annotation is experimental, hence the
 * OptIn.
 */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class SubmitVoucherRequest(
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val code: String? = null,
    val lockOrderNo: String,
    val metalType: Int,
    val orderNo: String,
    val price: Double,
    val rechargeImage: List<String>,
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val userName: String? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val account: String? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val accountRef: String? = null,
    val paymentMethod: String,
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val policySceneKey: String? = null
)
