/*
 * Drives a join-us purchasing screen as an MVI view model: it fetches the user's application,
 * picks one page from the result, submits new applications and serves a paginated income popup.
 * Each event is routed through handleEvent into state updates and toast effects, all on one shared
 * state object. Page loading and submission hold each other off through the submitting flag and
 * loadJob. Income requests carry a revision number, so a response that returns after a reset or
 * after the popup closes is dropped instead of overwriting newer state.
 */
package com.garderex.userapp.feature.joinus

import com.garderex.userapp.core.mvi.MviViewModel
import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.core.util.DefaultDispatcherProvider
import com.garderex.userapp.core.util.DispatcherProvider
import com.garderex.userapp.domain.model.DaigouApplication
import com.garderex.userapp.domain.repository.AuthRepository
import com.garderex.userapp.domain.repository.JoinUsRepository
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext

class PurchasingViewModel(
    private val repository: JoinUsRepository,
    private val authRepository: AuthRepository,
    dispatchers: DispatcherProvider = DefaultDispatcherProvider()
) : MviViewModel<PurchasingState, PurchasingEvent, PurchasingEffect>(PurchasingState(), dispatchers) {
    /**
     * Keeps the running load, including its dashboard fetch, so a second Load while it is active
     * is ignored.
     */
    private var loadJob: Job? = null
    // Bumped whenever income results in flight become stale (reset or popup closed).
    private var incomeRevision = 0L

    /**
     * The first fetch starts on construction, from the default PurchasingState.
     */
    init { sendEvent(PurchasingEvent.Load) }

    override fun handleEvent(event: PurchasingEvent) {
        when (event) {
            PurchasingEvent.Load -> load()
            is PurchasingEvent.ApplyReasonChanged ->
                updateState { it.copy(applyReason = event.value.take(MAX_REASON_LENGTH)) }
            PurchasingEvent.SubmitApplication -> submitApplication()
            PurchasingEvent.EditApplication ->
                if (currentState.page == PurchasingPage.REVIEW && currentState.application.rejected) {
                    updateState { it.copy(page = PurchasingPage.APPLY) }
                }
            PurchasingEvent.OpenIncomeDetail -> {
                // This must run before loadIncomes, because loadIncomes returns early unless the
                // popup is open. The page count and hasMore are reset so a reopened popup starts
                // again from page 1.
                updateState { it.copy(incomePopupOpen = true, incomePage = 0, incomeHasMore = true) }
                loadIncomes(reset = true)
            }
            PurchasingEvent.CloseIncomeDetail -> {
                // Raising the revision makes any income request still in flight fail its revision
                // check. The already loaded incomes stay in state.
                incomeRevision++
                updateState { it.copy(
                    incomePopupOpen = false,
                    incomeLoading = false,
                    incomeRefreshing = false,
                    incomeLoadingMore = false
                ) }
            }
            PurchasingEvent.RefreshIncomeDetail -> loadIncomes(reset = true, refreshing = true)
            PurchasingEvent.LoadMoreIncomeDetail -> loadIncomes(reset = false)
        }
    }

    private fun load() {
        // This guard stops a duplicate fetch. The next check keeps a load from replacing the page
        // while a submission is pending.
        if (loadJob?.isActive == true) return
        if (currentState.submitting) return
        updateState { it.copy(page = PurchasingPage.LOADING) }
        loadJob = launch {
            when (val result = repository.getDaigouApplication()) {
                is ApiResult.Success -> {
                    val application = result.data
                    // The reason is stored with the same length cap as typed input, so a previous
                    // reason is loaded back into the form.
                    updateState {
                        it.copy(
                            application = application,
                            applyReason = application.applyReason.take(MAX_REASON_LENGTH)
                        )
                    }
                    // No record or status 0 means nothing has been submitted yet. Any other status
                    // that is not approved, whether pending or rejected, shows REVIEW. Only an
                    // approved application goes on to fetch the dashboard.
                    if (!application.hasRecord || application.status == 0) {
                        updateState { it.copy(page = PurchasingPage.APPLY) }
                    } else if (!application.approved) {
                        updateState { it.copy(page = PurchasingPage.REVIEW) }
                    } else {
                        loadDashboard()
                    }
                }
                is ApiResult.Error -> {
                    updateState { it.copy(page = PurchasingPage.ERROR) }
                    sendEffect(PurchasingEffect.ShowToast(result.message))
                }
                is ApiResult.NetworkError -> {
                    updateState { it.copy(page = PurchasingPage.ERROR) }
                    sendEffect(PurchasingEffect.ShowToast("申请状态加载失败"))
                }
                else -> updateState { it.copy(page = PurchasingPage.ERROR) }
            }
        }
    }

    private suspend fun loadDashboard() {
        // Reads the current session once. A null session or a null userId ends on the ERROR page.
        val userId = authRepository.observeSession().first()?.userId
        if (userId == null) {
            updateState { it.copy(page = PurchasingPage.ERROR) }
            sendEffect(PurchasingEffect.ShowToast("请先登录"))
            return
        }
        when (val result = repository.getDaigouDetail(userId)) {
            is ApiResult.Success ->
                updateState { it.copy(detail = result.data, page = PurchasingPage.DASHBOARD) }
            is ApiResult.Error -> {
                updateState { it.copy(page = PurchasingPage.ERROR) }
                sendEffect(PurchasingEffect.ShowToast(result.message))
            }
            is ApiResult.NetworkError -> {
                updateState { it.copy(page = PurchasingPage.ERROR) }
                sendEffect(PurchasingEffect.ShowToast("数据加载失败"))
            }
            else -> updateState { it.copy(page = PurchasingPage.ERROR) }
        }
    }

    private fun submitApplication() {
        val state = currentState
        // Submission is refused unless the APPLY page is shown, nothing is in flight, and the
        // application is absent, at status 0 or rejected. A pending or approved application cannot
        // be resubmitted this way.
        if (
            state.page != PurchasingPage.APPLY ||
            state.submitting ||
            (state.application.hasRecord && state.application.status != 0 && !state.application.rejected)
        ) return
        // A reason made only of spaces trims to empty and triggers the toast.
        val reason = state.applyReason.trim()
        if (reason.isEmpty()) {
            sendEffect(PurchasingEffect.ShowToast("申请理由不能为空"))
            return
        }
        if (currentState.submitting) return
        // The flag is set before launching, so repeated taps stop at the guard above and load() is
        // held off until a result arrives.
        updateState { it.copy(submitting = true) }
        launch {
            when (val result = repository.submitDaigouApplication(reason)) {
                is ApiResult.Success -> {
                    // A pending application is built locally instead of being fetched again.
                    // Fields not named here take their constructor defaults.
                    updateState {
                        it.copy(
                            application = DaigouApplication(hasRecord = true, status = 1, statusName = "审核中", applyReason = reason),
                            page = PurchasingPage.REVIEW,
                            submitting = false
                        )
                    }
                    sendEffect(PurchasingEffect.ShowToast("申请成功"))
                }
                is ApiResult.Error -> {
                    updateState { it.copy(submitting = false) }
                    sendEffect(PurchasingEffect.ShowToast(result.message))
                }
                is ApiResult.NetworkError -> {
                    updateState { it.copy(submitting = false) }
                    sendEffect(PurchasingEffect.ShowToast("提交失败，请稍后重试"))
                }
                else -> updateState { it.copy(submitting = false) }
            }
        }
    }

    private fun loadIncomes(reset: Boolean, refreshing: Boolean = false) {
        val state = currentState
        if (!state.incomePopupOpen) return
        // A reset skips this guard, so a refresh can replace a request already in flight.
        // Load-more needs every flag idle and hasMore true.
        if (!reset && (
                state.incomeLoading ||
                    state.incomeRefreshing ||
                    state.incomeLoadingMore ||
                    !state.incomeHasMore
                )
        ) return

        // After pages 1 and 2 load, incomePage is 2, so load-more asks for page 3. A reset always
        // asks for page 1.
        val page = if (reset) 1 else state.incomePage + 1
        // A reset takes a new revision so older responses get dropped. Load-more shares the
        // current one, so a reset started later also cancels it.
        val revision = if (reset) ++incomeRevision else incomeRevision
        updateState {
            if (reset) {
                // The full loading indicator shows only when nothing is listed and this is not a
                // pull-to-refresh. A refresh keeps the current list on screen.
                it.copy(
                    incomeLoading = it.incomes.isEmpty() && !refreshing,
                    incomeRefreshing = refreshing,
                    incomeLoadingMore = false,
                    incomeError = null,
                    incomeLoadMoreError = null
                )
            } else {
                it.copy(incomeLoadingMore = true, incomeLoadMoreError = null)
            }
        }

        launch {
            val result = withContext(dispatchers.io) { repository.getDaigouIncomeDetails(page, INCOME_PAGE_SIZE) }
            // After the network call, the result is applied only if no reset or close happened
            // while it was running.
            if (revision != incomeRevision || !currentState.incomePopupOpen) return@launch
            when (result) {
                is ApiResult.Success -> {
                    updateState {
                        // A reset replaces the list. An appended page is deduplicated on orderId
                        // and createTime, keeping the first copy, so a record that moved across a
                        // page boundary shows only once.
                        val mergedIncomes = if (reset) {
                            result.data.list
                        } else {
                            (it.incomes + result.data.list).distinctBy { item -> item.orderId to item.createTime }
                        }
                        it.copy(
                            incomes = mergedIncomes,
                            incomeLoading = false,
                            incomeRefreshing = false,
                            incomePage = page,
                            incomeHasMore = result.data.hasMore,
                            incomeLoadingMore = false,
                            incomeError = null,
                            incomeLoadMoreError = null
                        )
                    }
                }
                else -> {
                    // Only an Error carries a server message; every other failure gets the fixed
                    // text.
                    val message = (result as? ApiResult.Error)?.message ?: "收入明细加载失败，请稍后重试"
                    updateState {
                        it.copy(
                            incomeLoading = false,
                            incomeRefreshing = false,
                            incomeLoadingMore = false,
                            incomeError = if (reset && it.incomes.isEmpty()) message else null,
                            incomeLoadMoreError = if (!reset) message else null
                        )
                    }
                    // A toast is sent when there are visible items or when a refresh failed. A
                    // plain first load that fails with an empty list shows only the inline error.
                    if (currentState.incomes.isNotEmpty() || refreshing) sendEffect(PurchasingEffect.ShowToast(message))
                }
            }
        }
    }

    private companion object {
        /**
         * The same cap is used for typed input and for a reason loaded from the server.
         */
        const val MAX_REASON_LENGTH = 150
        const val INCOME_PAGE_SIZE = 20
    }
}
