/*
 * Drives the after-sale screen. UI events enter through handleEvent, which either edits form
 * fields in state or launches a coroutine against OrderRepository. That coroutine writes its
 * result back with updateState and reports through one-shot effects. Two paged lists share one
 * page counter and one set of loading flags: tab 0 holds item after-sales and tab 1 holds
 * refunding orders filtered by mallType. listRevision is checked when each response arrives, so a
 * reply to a superseded request changes nothing, and submit sends nothing until loadApply has
 * filled applyInfo.
 */
package com.garderex.userapp.feature.aftersale

import com.garderex.userapp.core.mvi.MviViewModel
import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.core.util.DefaultDispatcherProvider
import com.garderex.userapp.core.util.DispatcherProvider
import com.garderex.userapp.domain.model.OrderStatus
import com.garderex.userapp.domain.repository.OrderRepository

class AfterSaleViewModel(
    private val orderRepository: OrderRepository,
    dispatchers: DispatcherProvider = DefaultDispatcherProvider(),
) : MviViewModel<AfterSaleState, AfterSaleEvent, AfterSaleEffect>(
    initialState = AfterSaleState(),
    dispatchers = dispatchers,
) {
    // Bumped on every list reset so that responses from older requests are ignored.
    private var listRevision = 0L

    /**
     * LoadList reuses switchTab with the current tab, so it resets paging and keeps the stored
     * mallType when the event carries null.
     */
    override fun handleEvent(event: AfterSaleEvent) {
        when (event) {
            is AfterSaleEvent.SwitchTab -> switchTab(event.index, event.mallType)
            is AfterSaleEvent.LoadList -> switchTab(currentState.selectedTab, event.mallType)
            AfterSaleEvent.Refresh -> loadSelectedList(reset = true, refreshing = true)
            AfterSaleEvent.LoadMore -> loadSelectedList(reset = false)
            is AfterSaleEvent.LoadApply -> loadApply(event.orderNo)
            is AfterSaleEvent.SelectReason -> updateState {
                // Picking a preset reason clears the custom text, and typing custom text sets
                // reasonIndex to -1, so the two never hold values together.
                copy(selectedReasonIndex = event.index, customReason = "")
            }
            is AfterSaleEvent.UpdateCustomReason -> updateState {
                copy(selectedReasonIndex = -1, customReason = event.text.take(MAX_REASON_LENGTH))
            }
            is AfterSaleEvent.UpdateExpressNo -> updateState {
                copy(expressNo = event.text.take(64))
            }
            is AfterSaleEvent.UpdateExplain -> updateState {
                copy(explain = event.text.take(MAX_REASON_LENGTH))
            }
            AfterSaleEvent.Submit -> submit()
        }
    }

    private fun switchTab(index: Int, mallType: Int?) {
        // Out-of-range indexes are clamped, so 5 becomes 1 and -2 becomes 0.
        val safeIndex = index.coerceIn(0, 1)
        listRevision += 1
        // The flags are cleared first because loadSelectedList returns early while any of them is
        // set; without this, switching tabs mid-load would fetch nothing.
        updateState {
            copy(
                selectedTab = safeIndex,
                page = 1,
                mallType = mallType ?: this.mallType,
                loading = false,
                refreshing = false,
                loadingMore = false,
                hasMore = false,
                loadMoreError = null,
                error = null,
            )
        }
        loadSelectedList(reset = true)
    }

    private fun loadSelectedList(reset: Boolean, refreshing: Boolean = false) {
        val state = currentState
        // Only one list request runs at a time across both tabs. A load-more is ignored when
        // hasMore is false, while a reset proceeds whenever nothing is in flight.
        if (state.loading || state.refreshing || state.loadingMore || !reset && !state.hasMore) return

        val tab = state.selectedTab
        val mallType = state.mallType
        // On page 3, LoadMore asks for page 4 and keeps the revision, while Refresh asks for page
        // 1 under a new revision.
        val nextPage = if (reset) 1 else state.page + 1
        // Only resets take a new revision, so a pending load-more is dropped once any reset
        // starts.
        val revision = if (reset) ++listRevision else listRevision

        updateState {
            copy(
                loading = reset && !refreshing,
                refreshing = reset && refreshing,
                loadingMore = !reset,
                loadMoreError = null,
                error = null,
            )
        }

        if (tab == 0) {
            loadItemList(nextPage, reset, revision)
        } else {
            loadOrderList(mallType, nextPage, reset, revision)
        }
    }

    private fun loadItemList(nextPage: Int, reset: Boolean, revision: Long) {
        launch {
            when (val result = orderRepository.getItemAfterSalePage(nextPage, PAGE_SIZE)) {
                is ApiResult.Success -> {
                    // The response is dropped if a newer reset ran or the user left tab 0; the
                    // flags then belong to the newer request.
                    if (revision != listRevision || currentState.selectedTab != 0) return@launch
                    updateState {
                        // After appending, distinctBy keeps the first copy of each id, so an item
                        // that shifted across a page boundary between requests appears once.
                        val merged = if (reset) result.data.items else itemAfterSales + result.data.items
                        copy(
                            itemAfterSales = merged.distinctBy { it.id },
                            page = nextPage,
                            hasMore = result.data.hasMore,
                            loading = false,
                            refreshing = false,
                            loadingMore = false,
                            loadMoreError = null,
                            error = null,
                        )
                    }
                }
                else -> failList(
                    result = result,
                    reset = reset,
                    revision = revision,
                    expectedTab = 0,
                )
            }
        }
    }

    private fun loadOrderList(mallType: Int, nextPage: Int, reset: Boolean, revision: Long) {
        launch {
            when (val result = orderRepository.getOrders(OrderStatus.REFUNDING, nextPage, PAGE_SIZE, mallType)) {
                is ApiResult.Success -> {
                    // mallType is compared too, because changing mall on the same tab changes the
                    // query.
                    if (revision != listRevision || currentState.selectedTab != 1 || currentState.mallType != mallType) {
                        return@launch
                    }
                    updateState {
                        val merged = if (reset) result.data else orders + result.data
                        copy(
                            orders = merged.distinctBy { it.orderNo },
                            page = nextPage,
                            hasMore = result.data.size >= PAGE_SIZE,
                            loading = false,
                            refreshing = false,
                            loadingMore = false,
                            loadMoreError = null,
                            error = null,
                        )
                    }
                }
                else -> failList(
                    result = result,
                    reset = reset,
                    revision = revision,
                    expectedTab = 1,
                    expectedMallType = mallType,
                )
            }
        }
    }

    private fun failList(
        result: ApiResult<*>,
        reset: Boolean,
        revision: Long,
        expectedTab: Int,
        expectedMallType: Int? = null,
    ) {
        // These are the same staleness checks as the success paths. The mall type check applies
        // only when the caller passes one, which tab 1 does.
        if (revision != listRevision || currentState.selectedTab != expectedTab) return
        if (expectedMallType != null && currentState.mallType != expectedMallType) return
        val message = result.messageOrDefault(GENERIC_ERROR)
        updateState {
            copy(
                loading = false,
                refreshing = false,
                loadingMore = false,
                loadMoreError = if (reset) null else message,
                error = if (reset) message else error,
            )
        }
        sendEffect(AfterSaleEffect.ShowToast(message))
    }

    private fun loadApply(orderNo: String) {
        // loadApply shares the loading flag with list loads, so it does not start while a full
        // list load is showing.
        if (orderNo.isBlank() || currentState.loading) return
        updateState {
            // The form fields are cleared so values typed for a previous order do not carry over.
            copy(
                applyInfo = null,
                selectedReasonIndex = -1,
                customReason = "",
                expressNo = "",
                explain = "",
                loading = true,
                error = null,
            )
        }
        launch {
            // The two requests run one after the other. Only a failed info request aborts, and the
            // reasons result is then discarded.
            val infoResult = orderRepository.getRefundApplyInfo(orderNo)
            val reasonResult = orderRepository.getRefundReasons()
            val info = (infoResult as? ApiResult.Success)?.data
            if (info == null) {
                fail(infoResult.messageOrDefault(GENERIC_ERROR))
                return@launch
            }
            // A failed reasons request yields an empty list rather than an error, so the form
            // still opens and a custom reason can be typed.
            val reasons = (reasonResult as? ApiResult.Success)?.data.orEmpty()
            updateState {
                copy(
                    applyInfo = info,
                    reasons = reasons,
                    loading = false,
                    error = null,
                )
            }
        }
    }

    private fun submit() {
        if (currentState.submitting) return
        // The checks run in order: missing info, then blank reason, then over-length reason. Each
        // ends with a toast and sends no request.
        val info = currentState.applyInfo ?: run {
            sendEffect(AfterSaleEffect.ShowToast("订单信息加载失败"))
            return
        }
        val reason = currentState.reasonText.trim()
        if (reason.isBlank()) {
            sendEffect(AfterSaleEffect.ShowToast("请选择或填写退款原因"))
            return
        }
        if (reason.length > MAX_REASON_LENGTH) {
            sendEffect(AfterSaleEffect.ShowToast("退款原因不能超过 500 字"))
            return
        }

        // submitting stays true until the orderRepository answers and is cleared in both branches.
        updateState { copy(submitting = true, error = null) }
        launch {
            when (
                val result = orderRepository.applyRefund(
                    orderId = info.orderNo,
                    reason = reason,
                    images = emptyList<String>(),
                    id = info.id.takeIf { it > 0L },
                    expressNo = currentState.expressNo.trim(),
                    explain = currentState.explain.trim(),
                )
            ) {
                is ApiResult.Success -> {
                    updateState { copy(submitting = false) }
                    sendEffect(AfterSaleEffect.ShowToast("申请成功"))
                    // The success toast is sent before Submitted, which signals the screen that
                    // the refund was accepted.
                    sendEffect(AfterSaleEffect.Submitted)
                }
                else -> {
                    updateState { copy(submitting = false) }
                    sendEffect(AfterSaleEffect.ShowToast(result.messageOrDefault(GENERIC_ERROR)))
                }
            }
        }
    }

    /**
     * Only loadApply calls this. Unlike failList, it has no staleness check and always replaces
     * the screen-level error.
     */
    private fun fail(message: String) {
        updateState {
            copy(
                loading = false,
                refreshing = false,
                loadingMore = false,
                error = message,
            )
        }
        sendEffect(AfterSaleEffect.ShowToast(message))
    }

    private fun ApiResult<*>.messageOrDefault(fallback: String): String {
        // Only Error carries a message. A blank message, like every other non-success result,
        // gives the fallback.
        return when (this) {
            is ApiResult.Error -> message.takeIf { it.isNotBlank() } ?: fallback
            is ApiResult.NetworkError -> fallback
            else -> fallback
        }
    }

    companion object {
        /**
         * PAGE_SIZE also serves as the hasMore threshold for the order list.
         */
        const val PAGE_SIZE = 20
        const val MAX_REASON_LENGTH = 500
        const val GENERIC_ERROR = "操作失败，请稍后重试"
    }
}
