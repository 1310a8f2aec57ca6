/*
 * Carries one business order's payment, checkout-token and fulfillment details as plain strings,
 * read and written through kotlinx.serialization.
 */
package com.garderex.userapp.data.remote.dto

import kotlinx.serialization.Serializable

/**
 * Every field defaults to null, so JSON that omits any of these keys still decodes rather than
 * throwing.
 */
@Serializable
data class YikeBusinessOrderDto(
    val paymentNo: String? = null,
    val sceneKey: String? = null,
    val businessOrderNo: String? = null,
    val checkoutToken: String? = null,
    val checkoutTokenExpiresAt: String? = null,
    val appType: String? = null,
    val paymentMethod: String? = null,
    val paymentStatus: String? = null,
    val fulfillmentStatus: String? = null,
)
