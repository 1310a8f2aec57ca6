/*
 * Holds a product review submission for kotlinx.serialization; only logisticsScore is nullable.
 */
package com.garderex.userapp.data.remote.dto

import kotlinx.serialization.Serializable

/**
 * Defaults let callers omit unique, anonymous, pics, sku and logisticsScore.
 */
@Serializable
data class SubmitProductReviewRequest(
    val orderNo: String,
    val productId: Long,
    val unique: String = "",
    val productScore: Int,
    val serviceScore: Int,
    val logisticsScore: Int? = null,
    val anonymous: Boolean = false,
    val comment: String,
    val pics: String = "",
    val sku: String = ""
)
