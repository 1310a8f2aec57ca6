/*
 * Serializable request body that names the product to buy by id.
 */
package com.garderex.userapp.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class BeiMallPurchaseCouponRequest(
    val productId: Long
)
