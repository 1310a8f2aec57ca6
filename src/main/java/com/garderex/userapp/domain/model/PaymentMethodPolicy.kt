/*
 * Holds one payment method's display, ordering, fee and expiry settings within a scene.
 */
package com.garderex.userapp.domain.model

data class PaymentMethodPolicy(
    val code: PaymentMethodCode,
    val displayName: String,
    val availability: PaymentMethodAvailability,
    val enabled: Boolean,
    val isDefault: Boolean,
    val sort: Int?,
    val feeRatePercent: String?,
    val expireMinutes: Int?,
) {
    /**
     * True only when availability is AVAILABLE and enabled is true together.
     */
    val executable: Boolean
        get() = availability == PaymentMethodAvailability.AVAILABLE && enabled
}
