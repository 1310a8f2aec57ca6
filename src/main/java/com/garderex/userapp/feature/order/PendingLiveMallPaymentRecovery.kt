/*
 * Recovers live-mall payments that a local store still holds as pending, by first polling the
 * payment channel and then checking the backend's result for the order.
 * recoverPendingLiveMallPayment loads candidates from the store and runs
 * recoverPendingLiveMallPaymentOnce for each one in rounds, returning the first payment that is
 * Recovered. Candidates that come back Retryable are carried into the next round, and beforeRetry
 * runs between rounds. Each attempt can also clear the store entry, mark it for manual review, or
 * mark its payment confirmed. retryConfirmedLiveOrderReport reports live sources for entries that
 * are already confirmed and presented, and the predicates decide whether a recovered payment may
 * be shown.
 */
package com.garderex.userapp.feature.order

import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.data.local.PendingLiveMallPayment
import com.garderex.userapp.data.local.PendingLiveMallPaymentStore
import com.garderex.userapp.domain.model.CheckoutLiveSource
import com.garderex.userapp.domain.model.MallPaymentQueryChannel
import com.garderex.userapp.domain.model.PaymentResultInfo
import com.garderex.userapp.domain.model.YikeBusinessOrder

/**
 * At most this many retryable candidates carry into each later round; any beyond the first four
 * are dropped for the rest of that recovery call.
 */
private const val MAX_RETRY_CANDIDATES = 4

/**
 * A null current order opens any non-blank recovered order, and an equal order number is never
 * reopened.
 */
internal fun shouldOpenRecoveredPayment(currentPaymentResultOrderNo: String?, recoveredOrderNo: String): Boolean =
    recoveredOrderNo.isNotBlank() && currentPaymentResultOrderNo != recoveredOrderNo

internal fun shouldPresentRecoveredPayment(
    currentPaymentResultOrderNo: String?,
    recovered: PendingLiveMallPayment,
): Boolean = !recovered.resultPresented &&
    shouldOpenRecoveredPayment(currentPaymentResultOrderNo, recovered.orderNo)

/**
 * All five conditions must hold, so a null currentUserId or a recoveryUserId of 0 always yields
 * false.
 */
internal fun canPresentRecoveredPaymentNow(
    recoveryUserId: Long,
    currentUserId: Long?,
    isForeground: Boolean,
    routeUnchanged: Boolean,
    isPaymentFlowRoute: Boolean,
): Boolean =
    recoveryUserId > 0L &&
        currentUserId == recoveryUserId &&
        isForeground &&
        routeUnchanged &&
        !isPaymentFlowRoute

/**
 * The returned value is the negation of what reportEachValidLiveSource returns, and it is false on
 * every early exit.
 */
internal suspend fun retryConfirmedLiveOrderReport(
    pending: PendingLiveMallPayment,
    store: PendingLiveMallPaymentStore,
    maxAttempts: Int = 3,
    beforeRetry: suspend (Int) -> Unit = {},
    lookup: suspend (String) -> ApiResult<PaymentResultInfo>,
    reporter: suspend (Long, Long, String) -> ApiResult<Unit>,
): Boolean {
    // Entries that are not both confirmed and presented return before any lookup is made.
    if (!pending.paymentConfirmed || !pending.resultPresented) return false
    val orderNo = pending.orderNo
    val lookupResult = lookup(orderNo)
    if (lookupResult !is ApiResult.Success) return false
    val paymentResult = lookupResult.data
    // A result for another order, or with a nonzero mallType, can never match this entry, so the
    // entry is cleared.
    if (paymentResult.orderNo != pending.orderNo || paymentResult.mallType != 0) {
        store.clear(pending.userId, pending.orderNo)
        return false
    }
    // An unpaid result leaves the entry stored so it can be tried again later.
    if (!paymentResult.isPaid) return false
    // Each source that is reported is marked complete in the store, so a later call does not
    // report it again.
    return !reportEachValidLiveSource(
        sources = pending.liveSources,
        orderNo = orderNo,
        maxAttempts = maxAttempts,
        beforeRetry = beforeRetry,
        onSuccess = { source: CheckoutLiveSource -> store.completeSource(pending.userId, pending.orderNo, source) },
        reporter = reporter,
    )
}

internal suspend fun recoverPendingLiveMallPayment(
    userId: Long,
    store: PendingLiveMallPaymentStore,
    allowCurrentProcessPending: Boolean = false,
    maxAttempts: Int = 3,
    beforeRetry: suspend (Int) -> Unit = {},
    queryPayment: suspend (String, MallPaymentQueryChannel) -> ApiResult<Boolean>,
    queryYikePayment: (suspend (String, String) -> ApiResult<YikeBusinessOrder>)? = null,
    lookup: suspend (String) -> ApiResult<PaymentResultInfo>,
): PendingLiveMallPayment? {
    val candidates = store.loadRecoveryCandidates(userId, allowCurrentProcessPending)
    if (candidates.isEmpty()) return null
    // A maxAttempts of 0 or less still runs one round.
    val attempts = maxAttempts.coerceAtLeast(1)
    var retryCandidates = candidates
    repeat(attempts) { attemptIndex ->
        val nextRetryCandidates = mutableListOf<PendingLiveMallPayment>()
        for (candidate in retryCandidates) {
            // Candidates are tried in order, and a Recovered result returns at once, leaving any
            // later candidates untried in this call.
            when (val attempt = recoverPendingLiveMallPaymentOnce(
                userId = userId,
                pending = candidate,
                store = store,
                queryPayment = queryPayment,
                queryYikePayment = queryYikePayment,
                lookup = lookup,
            )) {
                is PendingPaymentRecoveryAttempt.Recovered -> return attempt.payment
                PendingPaymentRecoveryAttempt.Retryable -> nextRetryCandidates += candidate
                PendingPaymentRecoveryAttempt.Deferred,
                PendingPaymentRecoveryAttempt.Terminal -> Unit
            }
        }
        val nextAttempt = attemptIndex + 1
        // For example, with attempts = 3 the round at index 2 gives nextAttempt = 3, which returns
        // null, so beforeRetry only ever receives 1 and 2.
        if (nextRetryCandidates.isEmpty() || nextAttempt >= attempts) return null
        retryCandidates = nextRetryCandidates.take(MAX_RETRY_CANDIDATES)
        beforeRetry(nextAttempt)
    }
    return null
}

private suspend fun recoverPendingLiveMallPaymentOnce(
    userId: Long,
    pending: PendingLiveMallPayment,
    store: PendingLiveMallPaymentStore,
    queryPayment: suspend (String, MallPaymentQueryChannel) -> ApiResult<Boolean>,
    queryYikePayment: (suspend (String, String) -> ApiResult<YikeBusinessOrder>)?,
    lookup: suspend (String) -> ApiResult<PaymentResultInfo>,
): PendingPaymentRecoveryAttempt {
    // Already confirmed entries skip the channel query and go straight to the backend lookup.
    val paymentSucceeded = if (pending.paymentConfirmed) {
        true
    } else {
        val yikePaymentNo = pending.yikePaymentNo
        if (yikePaymentNo != null) {
            // A Yike entry with no Yike lookup function is deferred rather than retried.
            val paymentLookup = queryYikePayment ?: return PendingPaymentRecoveryAttempt.Deferred
            when (val query = paymentLookup(yikePaymentNo, pending.orderNo)) {
                is ApiResult.Success -> when {
                    // Any status other than success, FAILED or MANUAL_REVIEW counts as not yet
                    // paid, which makes the attempt Retryable.
                    query.data.isFulfillmentSucceeded -> true
                    query.data.fulfillmentStatus == "FAILED" -> {
                        store.clear(userId, pending.orderNo)
                        return PendingPaymentRecoveryAttempt.Terminal
                    }
                    query.data.fulfillmentStatus == "MANUAL_REVIEW" -> {
                        store.markYikeManualReview(userId, pending.orderNo)
                        return PendingPaymentRecoveryAttempt.Terminal
                    }
                    else -> false
                }
                is ApiResult.NetworkError -> false
                is ApiResult.Error -> {
                    // Codes below 500 defer the attempt, while 5xx codes fall through as unpaid
                    // and are retried.
                    if (query.code < 500) return PendingPaymentRecoveryAttempt.Deferred
                    false
                }
                is ApiResult.Exception -> return PendingPaymentRecoveryAttempt.Deferred
            }
        } else {
            val channel = pending.queryChannel
            // Without a Yike number or a channel there is no way to query the payment, so the
            // entry is dropped.
            if (channel == null) {
                store.clear(userId, pending.orderNo)
                return PendingPaymentRecoveryAttempt.Terminal
            }
            // Timeouts and 5xx responses are retried; other client errors defer recovery.
            when (val query = queryPayment(pending.orderNo, channel)) {
                is ApiResult.Success -> query.data
                is ApiResult.NetworkError -> false
                is ApiResult.Error -> {
                    if (query.code < 500) return PendingPaymentRecoveryAttempt.Deferred
                    false
                }
                is ApiResult.Exception -> return PendingPaymentRecoveryAttempt.Deferred
            }
        }
    }
    // Both network errors and a false query result end up here as Retryable.
    if (!paymentSucceeded) return PendingPaymentRecoveryAttempt.Retryable

    return when (val result = lookup(pending.orderNo)) {
        is ApiResult.Success -> {
            // Revalidate the backend result; a mismatched server response is never
            // confirmed payment.
            val paymentResult = result.data
            // The payType check applies only when a query channel is stored; Yike entries without
            // one skip it.
            val bindingMatches = paymentResult.orderNo == pending.orderNo &&
                paymentResult.mallType == 0 &&
                (pending.queryChannel?.matchesOrderPayType(paymentResult.payType) ?: true)
            if (!bindingMatches) {
                store.clear(userId, pending.orderNo)
                PendingPaymentRecoveryAttempt.Terminal
            } else if (paymentResult.isPaid) {
                // The store is updated before the confirmed copy is returned, so later loads and
                // report retries see the entry as confirmed.
                store.markPaymentConfirmed(userId, pending.orderNo)
                PendingPaymentRecoveryAttempt.Recovered(
                    pending.copy(paymentConfirmed = true),
                )
            } else {
                PendingPaymentRecoveryAttempt.Retryable
            }
        }
        is ApiResult.NetworkError -> PendingPaymentRecoveryAttempt.Retryable
        is ApiResult.Error -> {
            if (result.code >= 500) {
                PendingPaymentRecoveryAttempt.Retryable
            } else {
                // Client errors defer recovery without clearing the pending payment.
                PendingPaymentRecoveryAttempt.Deferred
            }
        }
        is ApiResult.Exception -> PendingPaymentRecoveryAttempt.Deferred
    }
}
