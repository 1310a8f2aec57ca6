/*
 * The outcome of a top-up submission is either a checkout to continue with or an error message.
 */
package com.garderex.userapp.feature.materialtopup

sealed interface MaterialTopUpSubmitResult {
    data class Success(val checkout: MaterialTopUpCheckout) : MaterialTopUpSubmitResult
    data class Failure(val message: String) : MaterialTopUpSubmitResult
}
