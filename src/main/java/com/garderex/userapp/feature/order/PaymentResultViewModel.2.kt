/*
 * Reports an order number to every sanitized live source through a caller-supplied reporter. Each
 * source is retried until it succeeds, gets a non-retryable result or reaches the attempt limit.
 * Predicates on PaymentResultInfo decide whether such a report applies.
 */
package com.garderex.userapp.feature.order

import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.domain.model.CheckoutLiveSource
import com.garderex.userapp.domain.model.PaymentResultInfo
import com.garderex.userapp.domain.model.sanitizedCheckoutLiveSources

// Returns true if reporting failed for at least one source.
internal suspend fun reportEachValidLiveSource(
    sources: List<CheckoutLiveSource>,
    orderNo: String,
    maxAttempts: Int = 1,
    beforeRetry: suspend (Int) -> Unit = {},
    onSuccess: (CheckoutLiveSource) -> Unit = {},
    reporter: suspend (Long, Long, String) -> ApiResult<Unit>,
): Boolean {
    var anyFailed = false
    // Zero or negative maxAttempts still gives one call per source.
    val attempts = maxAttempts.coerceAtLeast(1)
    sanitizedCheckoutLiveSources(sources).forEach { source ->
        var attempt = 0
        var succeeded = false
        while (attempt < attempts) {
            attempt += 1
            val result = reporter(source.roomId, source.sessionId, orderNo)
            if (result is ApiResult.Success) {
                onSuccess(source)
                succeeded = true
                break
            }
            // With maxAttempts 3, a 503 error leads to beforeRetry(1), then beforeRetry(2), then
            // gives up; a 4xx error stops after one call.
            if (attempt >= attempts || !result.isRetryableLiveReportFailure()) break
            beforeRetry(attempt)
        }
        if (!succeeded) anyFailed = true
    }
    return anyFailed
}

/**
 * Only mallType 0 with isPaid set qualifies.
 */
internal fun PaymentResultInfo.canReportLiveOrderPaid(): Boolean =
    mallType == 0 && isConfirmedPaymentSuccess()

internal fun PaymentResultInfo.isConfirmedPaymentSuccess(): Boolean = isPaid

private fun ApiResult<Unit>.isRetryableLiveReportFailure(): Boolean =
    this is ApiResult.NetworkError || (this is ApiResult.Error && code >= 500)
