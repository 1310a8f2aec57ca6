/*
 * Holds the agreement text, a loading flag and an error. It is ready only when not loading, with
 * no error and non-blank content.
 */
package com.garderex.userapp.feature.wallet

data class MetalExchangeAgreementState(
    val content: String = "",
    val loading: Boolean = false,
    val error: String? = null
) {
    val isReady: Boolean
        get() = !loading && error == null && content.isNotBlank()

    val unavailableMessage: String
        get() = error ?: ""
}
