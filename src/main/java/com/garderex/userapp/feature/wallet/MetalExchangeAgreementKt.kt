/*
 * Loads the metal exchange agreement with a 15-second limit and folds every outcome into a
 * MetalExchangeAgreementState. Success yields trimmed, non-blank content. A timeout, blank
 * content, a non-Error failure or a thrown exception yields an error string, while coroutine
 * cancellation is rethrown.
 */
package com.garderex.userapp.feature.wallet

import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.domain.model.Agreement

import java.util.concurrent.CancellationException

import kotlinx.coroutines.withTimeoutOrNull

internal suspend fun loadMetalExchangeAgreement(
    fetch: suspend (String) -> ApiResult<Agreement>
): MetalExchangeAgreementState = try {
    when (
        val result =
            withTimeoutOrNull(15_000L) { fetch("") }
    ) {
        // withTimeoutOrNull returns null instead of throwing when the 15 s limit elapses.
        null -> MetalExchangeAgreementState(error = "")
        is ApiResult.Success -> {
            val content = result.data.content.trim()
            if (content.isBlank()) {
                MetalExchangeAgreementState(error = "")
            } else {
                MetalExchangeAgreementState(content = content)
            }
        }
        is ApiResult.Error -> {
            val message = result.message.trim().takeIf { it.isNotBlank() && it != "" }
            MetalExchangeAgreementState(error = message ?: "")
        }
        else -> MetalExchangeAgreementState(error = "")
    }
} catch (cancellation: CancellationException) {
    // Rethrown so that cancelling the caller is not swallowed by the generic Exception catch
    // below.
    throw cancellation
} catch (exception: Exception) {
    MetalExchangeAgreementState(error = "")
}
