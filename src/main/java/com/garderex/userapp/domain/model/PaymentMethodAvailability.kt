/*
 * Whether a payment method is usable now or still awaits integration.
 */
package com.garderex.userapp.domain.model

enum class PaymentMethodAvailability {
    AVAILABLE,
    PENDING_INTEGRATION,
}
