/*
 * Drives the coupon screen's two paged lists, available coupons and the user's own coupons, by
 * turning CouponEvent inputs into CouponState updates and one-off CouponEffect messages. Every
 * list load goes through fetchCoupons, which sets loading flags, requests a page from
 * CouponRepository on the IO dispatcher, and then either merges that page into the tab's list or
 * passes the failure to onListFailure. A shared listRevision counter is bumped by each reset load
 * and each tab switch, so late responses from replaced requests are dropped. Claiming a coupon
 * clears the user's list, so that list is rebuilt from page 1 the next time it is loaded.
 */
package com.garderex.userapp.feature.coupon

import com.garderex.userapp.core.mvi.MviViewModel
import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.core.network.NetworkErrorType
import com.garderex.userapp.core.util.DefaultDispatcherProvider
import com.garderex.userapp.core.util.DispatcherProvider
import com.garderex.userapp.domain.model.Coupon
import com.garderex.userapp.domain.repository.CouponRepository
import kotlinx.coroutines.withContext

/**
 * 优惠券 MVI ViewModel
 */
class CouponViewModel(
    private val couponRepository: CouponRepository,
    dispatchers: DispatcherProvider = DefaultDispatcherProvider()
) : MviViewModel<CouponState, CouponEvent, CouponEffect>(
    initialState = CouponState(),
    dispatchers = dispatchers
) {

    /**
     * A response is applied only if this still equals the value captured when its request started,
     * so a reset load or tab switch in between discards it.
     */
    private var listRevision = 0L

    override fun handleEvent(event: CouponEvent) {
        when (event) {
            is CouponEvent.LoadAvailable ->
                fetchCoupons(CouponTab.AVAILABLE, reset = true)
            is CouponEvent.LoadMyCoupons ->
                fetchCoupons(CouponTab.MY, reset = true)
            is CouponEvent.Refresh ->
                fetchCoupons(currentState.selectedTab, reset = true, refresh = true)
            is CouponEvent.LoadMore ->
                fetchCoupons(currentState.selectedTab, reset = false)
            is CouponEvent.Claim -> claimCoupon(event.couponId)
            is CouponEvent.SwitchTab -> switchTab(event.tab)
            is CouponEvent.Retry -> retry()
        }
    }

    /**
     * A reset load asks for page 1 and replaces the tab's list, while any other load appends the
     * next page. A refresh keeps the current list visible and raises only isRefreshing.
     */
    private fun fetchCoupons(
        tab: CouponTab,
        reset: Boolean,
        refresh: Boolean = false
    ) {
        val snapshot = currentState
        // Example: with availablePage = 2, a load-more asks for page 3. The page number advances
        // only on success, so a failed page is requested again next time.
        val page = if (reset) 1 else nextPage(snapshot, tab)
        val hasMore = hasMore(snapshot, tab)
        // A load-more is ignored while any load is running or after the last page reported no more
        // items. Reset loads skip this guard and always proceed.
        if (!reset && (snapshot.isLoading || snapshot.isRefreshing || snapshot.isLoadingMore || !hasMore)) {
            return
        }
        // Only reset loads bump the revision, which also orphans any load-more still in flight for
        // the old list.
        if (reset) listRevision++
        val revision = listRevision
        val currentList = couponsFor(snapshot, tab)

        updateState {
            // The full-screen loading state is shown only when the tab has nothing on screen and
            // this is not a pull-to-refresh.
            if (reset) {
                it.copy(
                    isLoading = currentList.isEmpty() && !refresh,
                    isRefreshing = refresh,
                    isLoadingMore = false,
                    error = null,
                    loadMoreError = null
                )
            } else {
                it.copy(isLoadingMore = true, loadMoreError = null)
            }
        }

        launch {
            val result = withContext(dispatchers.io) {
                when (tab) {
                    CouponTab.AVAILABLE -> couponRepository.getAvailablePage(page = page, limit = PAGE_SIZE)
                    CouponTab.MY -> couponRepository.getUserCouponsPage(null, page = page, limit = PAGE_SIZE)
                }
            }
            // 丢弃已过期（列表已重置或已切换标签）的响应
            if (revision != listRevision || currentState.selectedTab != tab) return@launch
            when (result) {
                is ApiResult.Success -> {
                    // The merge uses the latest state rather than the snapshot. Appended items are
                    // deduplicated by id with the first copy kept, so an item that shifted across
                    // a page boundary is not shown twice.
                    updateState { state ->
                        val combined = if (reset) {
                            result.data.items
                        } else {
                            (couponsFor(state, tab) + result.data.items).distinctBy { it.id }
                        }
                        when (tab) {
                            CouponTab.AVAILABLE -> state.copy(
                                availableCoupons = combined,
                                isLoading = false,
                                isRefreshing = false,
                                isLoadingMore = false,
                                availablePage = page,
                                availableHasMore = result.data.hasMore,
                                error = null,
                                loadMoreError = null
                            )
                            CouponTab.MY -> state.copy(
                                myCoupons = combined,
                                isLoading = false,
                                isRefreshing = false,
                                isLoadingMore = false,
                                myCouponsPage = page,
                                myCouponsHasMore = result.data.hasMore,
                                error = null,
                                loadMoreError = null
                            )
                        }
                    }
                }
                else -> {
                    // Every non-success result, including variants other than Error and
                    // NetworkError, becomes a message here.
                    val message = result.errorMessage()
                    onListFailure(tab, reset, message)
                }
            }
        }
    }

    /**
     * Only one claim may be pending at a time. claimingCouponId blocks a second claim and marks
     * which coupon is in progress.
     */
    private fun claimCoupon(couponId: Long) {
        if (currentState.claimingCouponId != null) return
        updateState { it.copy(claimingCouponId = couponId, error = null) }
        launch {
            when (val result = couponRepository.claim(couponId)) {
                is ApiResult.Success -> {
                    // The name is read from the available list, falling back to a generic label if
                    // the coupon is not there.
                    val couponName = currentState.availableCoupons
                        .find { it.id == couponId }
                        ?.name
                        ?: "优惠券"
                    // Setting page 0 and hasMore true makes the next MY load start at page 1 with
                    // a fresh list.
                    updateState {
                        it.copy(
                            myCoupons = emptyList(),
                            myCouponsPage = 0,
                            myCouponsHasMore = true,
                            claimingCouponId = null
                        )
                    }
                    sendEffect(CouponEffect.ClaimSuccess(couponName))
                    // When another tab is selected, nothing is fetched here; switchTab later finds
                    // the empty list and loads it.
                    if (currentState.selectedTab == CouponTab.MY) {
                        fetchCoupons(CouponTab.MY, reset = true)
                    }
                }
                is ApiResult.Error -> {
                    updateState { it.copy(claimingCouponId = null) }
                    sendEffect(CouponEffect.ShowError(result.message))
                }
                is ApiResult.NetworkError -> {
                    updateState { it.copy(claimingCouponId = null) }
                    sendEffect(CouponEffect.ShowError(result.messageFor()))
                }
                else -> {
                    updateState { it.copy(claimingCouponId = null) }
                    sendEffect(CouponEffect.ShowError(GENERIC_ERROR))
                }
            }
        }
    }

    private fun switchTab(tab: CouponTab) {
        // Switching to the tab already selected does nothing, so repeated taps do not restart
        // loads.
        if (currentState.selectedTab == tab) return
        // Bumping the revision drops responses for the tab being left. The flags are cleared
        // because those loads will never update state.
        listRevision++
        updateState {
            it.copy(
                selectedTab = tab,
                isLoading = false,
                isRefreshing = false,
                isLoadingMore = false,
                error = null,
                loadMoreError = null
            )
        }
        // 切换时若数据为空则先加载
        val coupons = when (tab) {
            CouponTab.AVAILABLE -> currentState.availableCoupons
            CouponTab.MY -> currentState.myCoupons
        }
        // A tab that already has data keeps it without refetching.
        if (coupons.isEmpty()) {
            fetchCoupons(tab, reset = true)
        }
    }

    private fun retry() {
        val tab = currentState.selectedTab
        // A retry always reloads the selected tab from page 1, even when the failed request was a
        // load-more.
        fetchCoupons(tab, reset = true)
    }

    private fun couponsFor(state: CouponState, tab: CouponTab): List<Coupon> = when (tab) {
        CouponTab.AVAILABLE -> state.availableCoupons
        CouponTab.MY -> state.myCoupons
    }

    private fun nextPage(state: CouponState, tab: CouponTab): Int = when (tab) {
        CouponTab.AVAILABLE -> state.availablePage + 1
        CouponTab.MY -> state.myCouponsPage + 1
    }

    private fun hasMore(state: CouponState, tab: CouponTab): Boolean = when (tab) {
        CouponTab.AVAILABLE -> state.availableHasMore
        CouponTab.MY -> state.myCouponsHasMore
    }

    /**
     * pageError is set only when a reset load failed and the tab has nothing to show. A failed
     * load-more sets loadMoreError and keeps the existing items. ShowError is sent in every case.
     */
    private fun onListFailure(tab: CouponTab, reset: Boolean, message: String) {
        val hasItems = couponsFor(currentState, tab).isNotEmpty()
        updateState {
            it.copy(
                isLoading = false,
                isRefreshing = false,
                isLoadingMore = false,
                error = if (reset && !hasItems) message else null,
                loadMoreError = if (!reset) message else null
            )
        }
        sendEffect(CouponEffect.ShowError(message))
    }

    /**
     * ApiResult variants other than Error and NetworkError get GENERIC_ERROR.
     */
    private fun ApiResult<*>.errorMessage(): String = when (this) {
        is ApiResult.Error -> message
        is ApiResult.NetworkError -> messageFor()
        else -> GENERIC_ERROR
    }

    private fun ApiResult.NetworkError.messageFor(): String = when (type) {
        NetworkErrorType.NO_CONNECTION -> "网络不可用，请检查网络连接"
        NetworkErrorType.TIMEOUT -> "网络连接超时，请稍后重试"
        NetworkErrorType.SERVER_ERROR -> "服务器繁忙，请稍后重试"
        // UNKNOWN network errors reuse the generic coupon-load message.
        NetworkErrorType.UNKNOWN -> GENERIC_ERROR
    }

    companion object {
        const val GENERIC_ERROR = "优惠券加载失败，请稍后重试"
        /**
         * Items requested per page for both tabs.
         */
        const val PAGE_SIZE = 20
    }
}
