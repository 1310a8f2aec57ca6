/*
 * Closed set of results from checking a withdrawal request: OK lets it proceed, and each other
 * object names one blocking condition.
 */
package com.garderex.userapp.domain.model

sealed interface WithdrawValidationResult {
    data object OK : WithdrawValidationResult
    data object NotVerified : WithdrawValidationResult
    data object NoAccountSelected : WithdrawValidationResult
    data object AmountZeroOrNegative : WithdrawValidationResult
    data object AmountExceedsBalance : WithdrawValidationResult
}
