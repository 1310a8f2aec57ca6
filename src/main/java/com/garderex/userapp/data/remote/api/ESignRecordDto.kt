/*
 * Holds one e-sign record whose fields may all be absent; paramId is decoded through
 * FlexibleLongOrNullSerializer.
 */
package com.garderex.userapp.data.remote.api

import com.garderex.userapp.core.network.FlexibleLongOrNullSerializer

import kotlinx.serialization.Serializable

@Serializable
data class ESignRecordDto(
    @Serializable(FlexibleLongOrNullSerializer::class)
    val paramId:Long? = null,
    val flowStatus:Int? = null,
    val signFlowId:String? = null
)
