/*
 * Drives the payment result screen. It first shows the success flag and failure message passed in,
 * then queries the backend for the real payment status of the order. When the payment is
 * confirmed, it reports the sale to each live stream source, retrying failed attempts. Progress is
 * kept in the pending live mall payment store when one is given. Two flags stop a second Load from
 * starting a parallel or repeated report.
 */
package com.garderex.userapp.feature.order

import com.garderex.userapp.core.mvi.MviViewModel
import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.core.util.AppLog
import com.garderex.userapp.data.local.PendingLiveMallPaymentStore
import com.garderex.userapp.domain.model.CheckoutLiveSource
import com.garderex.userapp.domain.model.PaymentResultInfo
import com.garderex.userapp.domain.model.sanitizedCheckoutLiveSources
import com.garderex.userapp.domain.repository.OrderRepository
import java.net.HttpURLConnection
import kotlinx.coroutines.delay

/**
 * 支付结果页逻辑。
 *
 * 初始支付结果先由页面传入兜底展示，随后从后端查询真实状态；
 * 支付成功后按直播来源补报直播成交。
 */
internal class PaymentResultViewModel(
    private val orderNo: String,
    private val initialSuccess: Boolean,
    private val initialFailMsg: String,
    private val orderRepository: OrderRepository,
    private val liveSources: List<CheckoutLiveSource> = emptyList(),
    private val currentUserId: Long = 0L,
    private val pendingLiveMallPaymentStore: PendingLiveMallPaymentStore? = null,
    private val liveOrderPaidReporter: suspend (Long, Long, String) -> ApiResult<Unit> = { _, _, _ ->
        ApiResult.Error(HttpURLConnection.HTTP_NOT_IMPLEMENTED, "直播成交补报未配置")
    },
) : MviViewModel<PaymentResultState, PaymentResultEvent, PaymentResultEffect>(
    PaymentResultState(
        orderNo = orderNo,
        isSuccess = initialSuccess,
        failReason = initialFailMsg,
    ),
) {
    // Becomes true only after a run in which every source reported successfully; after that, later
    // loads skip reporting.
    private var liveReportCompleted = false

    // True while a report run is suspended in retries, so an overlapping Load returns early
    // instead of reporting twice.
    private var liveReportInFlight = false

    init {
        // Marks the order as shown only when there is a positive user id, a non-blank order number
        // and a store.
        if (currentUserId > 0L && orderNo.isNotBlank() && pendingLiveMallPaymentStore != null) {
            pendingLiveMallPaymentStore.markResultPresented(currentUserId, orderNo)
        }
        // Loading starts as soon as the ViewModel is built, so the screen needs no explicit first
        // event.
        sendEvent(PaymentResultEvent.Load)
    }

    override fun handleEvent(event: PaymentResultEvent) {
        when (event) {
            PaymentResultEvent.Load -> loadOrderInfo()
        }
    }

    // A blank order number skips the query and the report, leaving the initial values on screen
    // with loading cleared.
    private fun loadOrderInfo() {
        if (orderNo.isBlank()) {
            updateState { it.copy(loading = false) }
            return
        }
        updateState { it.copy(loading = true) }
        launch {
            when (val result = orderRepository.getPaymentResultInfo(orderNo)) {
                is ApiResult.Success -> {
                    val info = result.data
                    // A response for a different order is logged and dropped. Its data is never
                    // shown, and nothing is reported for it.
                    if (info.orderNo != orderNo) {
                        AppLog.e(
                            tag = "LiveOrderPaid",
                            message = "普通商城支付结果订单号不一致: requested=$orderNo, actual=${info.orderNo}",
                        )
                        updateState { it.copy(loading = false) }
                        return@launch
                    }
                    applyOrderInfo(info)
                    // Reporting runs inside the same coroutine after the state update, so the
                    // result appears before the report retries finish.
                    if (info.canReportLiveOrderPaid()) {
                        reportLiveOrdersPaid(info.orderNo)
                    }
                }

                is ApiResult.Error, is ApiResult.NetworkError, -> updateState {
                    // 页面已经有支付回调或下单页传入的兜底数据，查询失败时保持当前展示。
                    it.copy(loading = false)
                }

                else -> updateState { it.copy(loading = false) }
            }
        }
    }

    /**
     * 查询结果只更新 ViewModel 内部状态，由声明式页面读取。
     */
    private fun applyOrderInfo(info: PaymentResultInfo) {
        // When the payment is not confirmed, the message falls back from the passed-in text to a
        // fixed default. For example, a blank initialFailMsg gives "支付失败". A blank create time
        // shows as "-".
        val isSuccess = info.isConfirmedPaymentSuccess()
        updateState {
            it.copy(
                loading = false,
                orderNo = info.orderNo,
                createTime = info.createTime.ifBlank { "-" },
                payMethod = info.payMethod,
                payAmount = info.payAmount,
                isSuccess = isSuccess,
                failReason = if (isSuccess) "" else initialFailMsg.ifBlank { "支付失败" },
                mallType = info.mallType,
            )
        }
    }

    private suspend fun reportLiveOrdersPaid(orderNo: String) {
        // If the store returns an entry for this order, its sources replace the constructor list,
        // even when that entry's list is empty.
        val pending = pendingLiveMallPaymentStore?.loadForOrder(currentUserId, orderNo)
        val sourcesToReport = pending?.liveSources ?: liveSources
        val validSources = sourcesToReport.sanitizedCheckoutLiveSources()
        if (validSources.isEmpty() || orderNo.isBlank()) return
        // These flags are checked only after the sources are loaded and validated, so an empty
        // source list never touches them.
        if (liveReportInFlight || liveReportCompleted) return
        if (currentUserId > 0L) {
            // The cleaned sources are saved before any report is sent, and each success is removed
            // via onReported. An interrupted run leaves the unreported sources in the store.
            pendingLiveMallPaymentStore?.saveConfirmed(
                userId = currentUserId,
                orderNo = orderNo,
                returnLiveRoomId = 0L,
                returnLiveSessionId = 0L,
                liveSources = validSources,
            )
        }
        // This is set before the first suspending report, so a Load arriving during the retry
        // delays finds it true.
        liveReportInFlight = true
        updateState {
            it.copy(liveReportPending = true, liveReportFailed = false)
        }
        // 返回值表示是否仍有直播来源补报失败
        val hasFailure = reportEachValidLiveSource(
            sources = validSources,
            orderNo = orderNo,
            maxAttempts = LIVE_REPORT_MAX_ATTEMPTS,
            beforeRetry = { attempt -> delay(attempt * LIVE_REPORT_RETRY_DELAY_MS) },
            onSuccess = { source ->
                pendingLiveMallPaymentStore?.completeSource(currentUserId, orderNo, source)
            },
            reporter = { roomId: Long, sessionId: Long, reportOrderNo: String ->
                liveOrderPaidReporter(roomId, sessionId, reportOrderNo).also { result ->
                    if (result !is ApiResult.Success) {
                        AppLog.e(
                            tag = "LiveOrderPaid",
                            message = "直播成交补报尝试失败: roomId=$roomId, sessionId=$sessionId",
                        )
                    }
                }
            },
        )
        // After a failed run this stays false, so the next Load tries the remaining sources again.
        liveReportCompleted = !hasFailure
        updateState {
            it.copy(liveReportPending = false, liveReportFailed = hasFailure)
        }
        // Cleared last, after the state update, so a new run can start only once this one has
        // fully finished.
        liveReportInFlight = false
    }

    private companion object {
        const val LIVE_REPORT_MAX_ATTEMPTS = 3
        /**
         * Each retry waits attempt × 800 ms, so attempt 1 waits 800 ms and attempt 2 waits 1600
         * ms.
         */
        const val LIVE_REPORT_RETRY_DELAY_MS = 800L
    }
}

/*
 * Reports an order number to every sanitized live source through a caller-supplied reporter. Each
 * source is retried until it succeeds, gets a non-retryable result or reaches the attempt limit.
 * Predicates on PaymentResultInfo decide whether such a report applies.
 */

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
    sources.sanitizedCheckoutLiveSources().forEach { source ->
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
