/*
 * Holds the storage keys for the recommender guide and share agreement, and turns API errors into
 * text that can be shown to the user.
 */
package com.garderex.userapp.feature.joinus

import com.garderex.userapp.core.mvi.MviViewModel
import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.core.util.DefaultDispatcherProvider
import com.garderex.userapp.core.util.DispatcherProvider
import com.garderex.userapp.core.util.toSafeUserMessage
import com.garderex.userapp.domain.model.PromoterIncome
import com.garderex.userapp.domain.model.PromoterInvite
import com.garderex.userapp.domain.model.PromoterWithdrawRecord
import com.garderex.userapp.domain.repository.JoinUsRepository
import com.garderex.userapp.domain.repository.SettingsRepository
import com.garderex.userapp.domain.repository.UserRepository
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive

internal const val RECOMMENDER_INVITE_GUIDE_KEY = "recommender_invite_guide"
internal const val RECOMMENDER_SHARE_AGREEMENT_KEY = "recommender_share_agreement"

private fun ApiResult.Error.userMessage(fallback: String): String =
    if (message.contains("错误码", ignoreCase = true) || message.contains("error code", ignoreCase = true)) {
        fallback
    } else {
        message.toSafeUserMessage(fallback)
    }

/*
 * Drives the promoter screen: on creation it fetches the dashboard and user profile, then reacts
 * to UI events by opening popups, paging lists, showing the guide and share-agreement sheets,
 * validating withdrawals and copying the invite code. Each event goes through handleEvent to a
 * private loader that launches a coroutine, calls a repository and writes the outcome into
 * RecommenderState with updateState; one-shot messages go out as effects. The three paged popups
 * share the same list fields in state, so every list response carries a revision number and is
 * applied only if it still matches listRevision and the same popup is open. The guide and
 * agreement sheets keep their jobs so closing a sheet can cancel its fetch.
 */
class RecommenderViewModel(
    private val repository: JoinUsRepository,
    private val settingsRepository: SettingsRepository,
    private val userRepository: UserRepository,
    dispatchers: DispatcherProvider = DefaultDispatcherProvider()
) : MviViewModel<RecommenderState, RecommenderEvent, RecommenderEffect>(
    RecommenderState(),
    dispatchers
) {
    // Bumped on list reset and popup close so that responses of older list requests are dropped
    private var listRevision = 0L
    /**
     * Holds the running guide fetch so that CloseGuide can cancel it; each OpenGuide that gets
     * past the loading guard replaces it.
     */
    private var guideJob: Job? = null
    private var shareAgreementJob: Job? = null
    private var withdrawJob: Job? = null

    init {
        // Sending Load here starts the dashboard and profile requests as soon as the view model
        // exists.
        sendEvent(RecommenderEvent.Load)
    }

    override fun handleEvent(event: RecommenderEvent) {
        when (event) {
            RecommenderEvent.Load -> {
                loadDashboard()
                loadProfile()
            }
            is RecommenderEvent.OpenPopup -> openPopup(event.popup)
            RecommenderEvent.ClosePopup -> closePopup()
            // Uses whichever popup is open; loadPopup ignores WITHDRAW and NONE, so a refresh
            // there does nothing.
            RecommenderEvent.RefreshPopup -> loadPopup(currentState.popup, reset = true, refreshing = true)
            RecommenderEvent.LoadMorePopup -> loadPopup(currentState.popup, reset = false)
            is RecommenderEvent.WithdrawAmountChanged -> updateState { copy(withdrawAmount = event.value) }
            RecommenderEvent.SubmitWithdraw -> submitWithdraw()
            is RecommenderEvent.CopyInviteCode -> copyInvite(event.code)
            RecommenderEvent.OpenGuide -> loadGuide()
            RecommenderEvent.CloseGuide -> {
                // Clearing guideLoading together with the cancel matters: loadGuide returns early
                // while it is true, so leaving it set would block reopening the guide.
                guideJob?.cancel()
                updateState { copy(guideVisible = false, guideLoading = false) }
            }
            RecommenderEvent.OpenShareAgreement -> loadShareAgreement()
            RecommenderEvent.CloseShareAgreement -> {
                shareAgreementJob?.cancel()
                updateState { copy(shareAgreementVisible = false, shareAgreementLoading = false) }
            }
        }
    }

    /**
     * Any non-success result shows the same toast and leaves the previous user in state.
     */
    private fun loadProfile() = launch {
        when (val r = userRepository.getProfile()) {
            is ApiResult.Success -> updateState { copy(profile = r.data) }
            else -> sendEffect(RecommenderEffect.ShowToast("用户资料加载失败，请返回重试"))
        }
    }

    private fun loadGuide() {
        // A second open while a fetch is running is ignored, so there is at most one guide
        // request.
        if (currentState.guideLoading) return
        updateState { copy(guideVisible = true, guideLoading = true, guideContent = "", guideError = null) }
        guideJob = launch {
            val r = settingsRepository.getAgreement("recommender_invite_guide")
            // If CloseGuide cancelled this job while the request was running, this throws and the
            // late result is never written into state.
            ensureActive()
            when (r) {
                is ApiResult.Success -> updateState {
                    copy(
                        guideLoading = false,
                        guideContent = r.data.content,
                        guideError = if (r.data.content.isBlank()) "邀请攻略暂未配置" else null
                    )
                }
                else -> updateState {
                    copy(
                        guideLoading = false,
                        guideError = (r as? ApiResult.Error)?.userMessage("邀请攻略加载失败，请稍后重试")
                            ?: "邀请攻略加载失败，请稍后重试"
                    )
                }
            }
        }
    }

    private fun loadShareAgreement() {
        if (currentState.shareAgreementLoading) return
        updateState {
            copy(
                shareAgreementVisible = true,
                shareAgreementLoading = true,
                shareAgreementContent = "",
                shareAgreementError = null
            )
        }
        shareAgreementJob = launch {
            // Same flow as loadGuide, but with its own job and its own share-agreement fields, so
            // both sheets can load independently.
            val r = settingsRepository.getAgreement("recommender_share_agreement")
            ensureActive()
            when (r) {
                is ApiResult.Success -> updateState {
                    copy(
                        shareAgreementLoading = false,
                        shareAgreementContent = r.data.content,
                        shareAgreementError = if (r.data.content.isBlank()) "推荐分享服务协议暂未配置" else null
                    )
                }
                else -> updateState {
                    copy(
                        shareAgreementLoading = false,
                        shareAgreementError = (r as? ApiResult.Error)?.userMessage("协议加载失败，请稍后重试")
                            ?: "协议加载失败，请稍后重试"
                    )
                }
            }
        }
    }

    private fun loadDashboard() = launch {
        // Calls are not tracked, so when Load and a post-withdraw reload overlap, each writes the
        // dashboard as its response arrives.
        updateState { copy(loading = true) }
        when (val result = repository.getPromoterDashboard()) {
            is ApiResult.Success -> updateState { copy(dashboard = result.data, loading = false) }
            is ApiResult.Error -> {
                updateState { copy(loading = false) }
                sendEffect(RecommenderEffect.ShowToast(result.userMessage("数据加载失败，请稍后重试")))
            }
            is ApiResult.NetworkError -> {
                updateState { copy(loading = false) }
                sendEffect(RecommenderEffect.ShowToast("数据加载失败"))
            }
            else -> updateState { copy(loading = false) }
        }
    }

    private fun openPopup(popup: RecommendPopup) {
        // Paging fields are reset, but previously loaded rows stay; loadPopup checks them to
        // choose between a full loader and a refresh indicator until the reset response replaces
        // them.
        updateState { copy(popup = popup, listPage = 0, listHasMore = true, listError = null, listLoadMoreError = null) }
        when (popup) {
            RecommendPopup.INVITE, RecommendPopup.INCOME, RecommendPopup.WITHDRAW_RECORDS ->
                loadPopup(popup, reset = true)
            RecommendPopup.WITHDRAW -> updateState { copy(withdrawAmount = "") }
            RecommendPopup.NONE -> Unit
        }
    }

    private fun closePopup() {
        // Bumping the revision makes every in-flight list response fail isCurrentListRequest; the
        // flags are cleared here because those finish handlers will now return early.
        listRevision += 1
        updateState {
            copy(
                popup = RecommendPopup.NONE,
                listLoading = false,
                listRefreshing = false,
                listLoadingMore = false
            )
        }
    }

    private fun loadPopup(popup: RecommendPopup, reset: Boolean, refreshing: Boolean = false) {
        if (popup !in LIST_POPUPS) return
        val state = currentState
        // Load-more is refused while any list load is running or once the server has reported no
        // more pages; a reset skips this check so it can supersede a pending load.
        if (!reset && (state.listLoading || state.listRefreshing || state.listLoadingMore || !state.listHasMore)) return
        // With page 2 loaded, load-more requests page 3; a reset always requests page 1.
        val nextPage = if (reset) 1 else state.listPage + 1
        // Only resets bump the revision, so an older page still in flight is discarded, while a
        // load-more keeps the current revision and is dropped if a reset follows it.
        if (reset) listRevision += 1
        val revision = listRevision
        val currentEmpty = when (popup) {
            RecommendPopup.INVITE -> state.invites.isEmpty()
            RecommendPopup.INCOME -> state.incomes.isEmpty()
            RecommendPopup.WITHDRAW_RECORDS -> state.withdrawRecords.isEmpty()
            else -> true
        }
        updateState {
            if (reset) copy(
                listLoading = currentEmpty && !refreshing,
                listRefreshing = refreshing,
                listLoadingMore = false,
                listError = null,
                listLoadMoreError = null
            )
            else copy(listLoadingMore = true, listLoadMoreError = null)
        }
        launch {
            when (popup) {
                // Each branch sends a success to its typed finisher and any other result to the
                // shared failure handler, passing along page, reset flag and revision.
                RecommendPopup.INVITE -> repository.getPromoterInvites(nextPage, PAGE_SIZE).let { result ->
                    if (result is ApiResult.Success) finishInviteLoad(result.data.list, result.data.hasMore, nextPage, reset, popup, revision)
                    else finishListFailure(result, reset, refreshing, popup, revision)
                }
                RecommendPopup.INCOME -> repository.getPromoterIncomeDetails(nextPage, PAGE_SIZE).let { result ->
                    if (result is ApiResult.Success) finishIncomeLoad(result.data.list, result.data.hasMore, nextPage, reset, popup, revision)
                    else finishListFailure(result, reset, refreshing, popup, revision)
                }
                RecommendPopup.WITHDRAW_RECORDS -> repository.getPromoterWithdrawRecords(nextPage, PAGE_SIZE).let { result ->
                    if (result is ApiResult.Success) finishWithdrawLoad(result.data.list, result.data.hasMore, nextPage, reset, popup, revision)
                    else finishListFailure(result, reset, refreshing, popup, revision)
                }
                else -> Unit
            }
        }
    }

    private fun finishInviteLoad(
        incoming: List<PromoterInvite>,
        hasMore: Boolean,
        page: Int,
        reset: Boolean,
        popup: RecommendPopup,
        revision: Long
    ) {
        if (!isCurrentListRequest(popup, revision)) return
        updateState {
            // A reset replaces the rows; a later page is appended and deduplicated by phone and
            // registration time, keeping the first copy, so a row that shifts across a page
            // boundary shows once.
            val invites = if (reset) incoming else (invites + incoming).distinctBy { it.phone to it.registerTime }
            finishListSuccess(page, hasMore).copy(invites = invites)
        }
    }

    private fun finishIncomeLoad(
        incoming: List<PromoterIncome>,
        hasMore: Boolean,
        page: Int,
        reset: Boolean,
        popup: RecommendPopup,
        revision: Long
    ) {
        if (!isCurrentListRequest(popup, revision)) return
        updateState {
            // Income rows have no single key, so creation time, remark and amount together
            // identify duplicates.
            val incomes = if (reset) incoming else (incomes + incoming).distinctBy { Triple(it.createTime, it.remark, it.amount) }
            finishListSuccess(page, hasMore).copy(incomes = incomes)
        }
    }

    private fun finishWithdrawLoad(
        incoming: List<PromoterWithdrawRecord>,
        hasMore: Boolean,
        page: Int,
        reset: Boolean,
        popup: RecommendPopup,
        revision: Long
    ) {
        if (!isCurrentListRequest(popup, revision)) return
        updateState {
            // Withdraw records are deduplicated by creation time, amount and status.
            val rows = if (reset) incoming else (withdrawRecords + incoming).distinctBy { Triple(it.createTime, it.amount, it.status) }
            finishListSuccess(page, hasMore).copy(withdrawRecords = rows)
        }
    }

    /**
     * Records the page just loaded as listPage, which is the base for the next load-more, and
     * clears every loading flag and message.
     */
    private fun RecommenderState.finishListSuccess(page: Int, hasMore: Boolean) = copy(
        listLoading = false,
        listRefreshing = false,
        listLoadingMore = false,
        listPage = page,
        listHasMore = hasMore,
        listError = null,
        listLoadMoreError = null
    )

    private fun finishListFailure(
        result: ApiResult<*>,
        reset: Boolean,
        refreshing: Boolean,
        popup: RecommendPopup,
        revision: Long
    ) {
        if (!isCurrentListRequest(popup, revision)) return
        // Only Error results carry a server message; other failures use the default text.
        val message = (result as? ApiResult.Error)?.userMessage("列表加载失败，请稍后重试") ?: "列表加载失败，请稍后重试"
        updateState {
            val isEmpty = when (popup) {
                RecommendPopup.INVITE -> invites.isEmpty()
                RecommendPopup.INCOME -> incomes.isEmpty()
                RecommendPopup.WITHDRAW_RECORDS -> withdrawRecords.isEmpty()
                else -> true
            }
            copy(
                listLoading = false,
                listRefreshing = false,
                listLoadingMore = false,
                listError = if (reset && isEmpty) message else null,
                listLoadMoreError = if (reset) null else message
            )
        }
        // When the list is empty and this was not a pull refresh, the inline listError already
        // shows the message, so the toast is skipped; failures with rows on screen, and failed
        // refreshes, do toast.
        if (isEmptyPopup(popup) && !refreshing) return
        sendEffect(RecommenderEffect.ShowToast(message))
    }

    private fun isCurrentListRequest(popup: RecommendPopup, revision: Long) =
        revision == listRevision && currentState.popup == popup

    private fun isEmptyPopup(popup: RecommendPopup) = when (popup) {
        RecommendPopup.INVITE -> currentState.invites.isEmpty()
        RecommendPopup.INCOME -> currentState.incomes.isEmpty()
        RecommendPopup.WITHDRAW_RECORDS -> currentState.withdrawRecords.isEmpty()
        else -> true
    }

    private fun submitWithdraw() {
        if (withdrawJob?.isActive == true) return
        val amountText = currentState.withdrawAmount.trim()
        val amount = amountText.toDoubleOrNull()
        // A balance or minimum that does not parse counts as 0, so with an unparseable balance
        // every positive amount fails the balance check.
        val available = currentState.dashboard.walletBalance.toDoubleOrNull() ?: 0.0
        val minimum = currentState.dashboard.minWithdrawAmount.toDoubleOrNull() ?: 0.0
        // Counts the characters after the first dot: "12.345" gives 3 and is rejected, "12" gives
        // 0.
        val decimalPlaces = amountText.substringAfter(".", "").length
        if (amount == null || decimalPlaces > 2) {
            sendEffect(RecommenderEffect.ShowToast("请输入有效的提现金额（最多两位小数）"))
            return
        }
        when {
            amount <= 0.0 -> sendEffect(RecommenderEffect.ShowToast("提现金额必须大于0"))
            amount > available -> sendEffect(RecommenderEffect.ShowToast("提现金额不能超过可提现余额"))
            minimum > amount -> sendEffect(RecommenderEffect.ShowToast("提现金额不能小于最低提现金额"))
            else -> withdrawJob = launch {
                // On success the popup closes and the dashboard reloads to pick up the new
                // balance; failures leave the popup open with the entered amount.
                when (val result = repository.promoterWithdraw(amount)) {
                    is ApiResult.Success -> {
                        sendEffect(RecommenderEffect.ShowToast("提现申请提交成功"))
                        updateState { copy(popup = RecommendPopup.NONE) }
                        loadDashboard()
                    }
                    is ApiResult.Error -> sendEffect(RecommenderEffect.ShowToast(result.userMessage("提现失败，请稍后重试")))
                    is ApiResult.NetworkError -> sendEffect(RecommenderEffect.ShowToast("提现失败，请稍后重试"))
                    else -> Unit
                }
            }
        }
    }

    private fun copyInvite(code: String) {
        // A blank code shows a toast and copies nothing.
        if (code.isBlank()) {
            sendEffect(RecommenderEffect.ShowToast("暂无邀请码"))
            return
        }
        sendEffect(RecommenderEffect.Copy(code))
        sendEffect(RecommenderEffect.ShowToast("复制成功"))
    }

    private companion object {
        /**
         * Page size sent with every list request.
         */
        const val PAGE_SIZE = 20
        /**
         * The popups backed by a paged list; loadPopup ignores every other popup.
         */
        val LIST_POPUPS = setOf(RecommendPopup.INVITE, RecommendPopup.INCOME, RecommendPopup.WITHDRAW_RECORDS)
    }
}
