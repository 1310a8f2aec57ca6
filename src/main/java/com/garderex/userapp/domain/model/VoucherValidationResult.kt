/*
 * Holds the outcome of voucher validation: valid, or a failure reason with its user-facing
 * message.
 */
package com.garderex.userapp.domain.model

sealed interface VoucherValidationResult {
    data object Valid : VoucherValidationResult
    data class Invalid(
        val reason: VoucherFailure,
        val message: String
    ) : VoucherValidationResult
}
