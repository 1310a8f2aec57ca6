/*
 * Holds the fields for creating a custom factory order, made serializable with
 * kotlinx.serialization.
 */
package com.garderex.userapp.data.remote.dto

import kotlinx.serialization.Serializable

/**
 * Decoding needs every field except goldWeightConfigId, which falls back to null when absent.
 */
@Serializable
data class CustomFactoryCreateOrderRequest(
    val categoryId: Long,
    val process: String,
    val processFeePerGram: Double,
    val weightBaseFeePerGram: Double,
    val productId: Long,
    val quantity: Int,
    val remark: String,
    val weight: Double,
    val goldWeightConfigId: Long? = null
)
