/*
 * Carries a created payment's identifiers, checkout token and method; statuses default to empty,
 * so neither flag below is true until a fulfillment status is set.
 */
package com.garderex.userapp.domain.model

data class YikeBusinessOrder(
    val paymentNo: String,
    val sceneKey: PaymentSceneKey,
    val businessOrderNo: String,
    val checkoutToken: String,
    val checkoutTokenExpiresAt: String,
    val paymentMethod: YikePaymentMethod,
    val paymentStatus: String = "",
    val fulfillmentStatus: String = ""
) {
    /**
     * Exact, case-sensitive match on SUCCEEDED only.
     */
    val isFulfillmentSucceeded: Boolean
        get() = fulfillmentStatus == "SUCCEEDED"

    /**
     * FAILED and MANUAL_REVIEW also count as final; an empty or unrecognized status does not.
     */
    val isFulfillmentTerminal: Boolean
        get() = fulfillmentStatus in setOf("SUCCEEDED", "FAILED", "MANUAL_REVIEW")
}
