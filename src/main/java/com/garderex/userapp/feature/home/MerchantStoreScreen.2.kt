/*
 * Builds the lazy-list sections of a merchant store screen (a header, a row of sort tabs and a
 * horizontal pager of product lists) plus a coroutine helper for sharing the store. Every section
 * reads the shared State<MerchantStoreState> when it runs, sends user actions to
 * MerchantStoreViewModel as events, and writes its measured pixel height into a MutableState owned
 * by the caller. Sort changes flow one way: a tab tap only moves the pager, and the pager's
 * page-selected callback is what sends SelectSort to the view model. Page index and sort are
 * linked through MerchantProductPages and pageIndex().
 */
package com.garderex.userapp.feature.home

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.Dp
import com.garderex.userapp.core.platform.WeChatWebpageShare
import com.garderex.userapp.core.ui.AppTabPager
import com.garderex.userapp.core.ui.TabPagerState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// One pager page per sort; the last page also hosts the descending price order.
private val MerchantProductPages = listOf(
    MerchantProductSort.COMPREHENSIVE,
    MerchantProductSort.SALES,
    MerchantProductSort.NEWEST,
    MerchantProductSort.PRICE_ASC,
)

private fun LazyListScope.merchantHeader(
    state: State<MerchantStoreState>,
    onBack: () -> Unit,
    onSearch: () -> Unit,
    onSendUiEvent: (Long, String, String) -> Unit,
    message: MutableState<String>,
    showShareSheet: MutableState<Boolean>,
    headerHeight: MutableState<Int>,
) {
    item("merchant-header") {
        val merchantInfo = state.value.merchantInfo
        // The lambda reads state.value when clicked rather than capturing merchantInfo, so it acts
        // on the latest merchant info without being recreated. A null merchant shows a loading
        // message, and a missing, zero or negative userId shows a different message instead of
        // calling onSendUiEvent.
        val onChatClick = remember(state, onSendUiEvent) {
            {
                val currentMerchantInfo = state.value.merchantInfo
                val targetUserId = currentMerchantInfo?.userId
                if (currentMerchantInfo == null) {
                    message.value = "店铺信息加载中"
                } else if (targetUserId != null && targetUserId > 0L) {
                    onSendUiEvent(targetUserId, currentMerchantInfo.name, currentMerchantInfo.logoUrl)
                } else {
                    message.value = "商家暂未绑定聊天账号"
                }
            }
        }
        // Like the chat handler, this reads the state at click time and only opens the share sheet
        // once merchant info has loaded.
        val onShareMerchant = remember(state) {
            {
                if (state.value.merchantInfo == null) {
                    message.value = "店铺信息加载中"
                } else {
                    showShareSheet.value = true
                }
            }
        }
        // The onSizeChanged modifier stores the header's height in pixels in headerHeight each
        // time it is measured.
        MerchantHeader(
            merchantInfo,
            onBack,
            onSearch,
            onChatClick,
            onShareMerchant,
            Modifier.onSizeChanged { headerHeight.value = it.height },
        )
    }
}

private fun LazyListScope.merchantSortTabs(
    state: State<MerchantStoreState>,
    pagerState: TabPagerState,
    viewModel: MerchantStoreViewModel,
    tabsHeight: MutableState<Int>,
) {
    item("merchant-sort-tabs") {
        // If the pager sits on the page of the view model's sort, that sort is shown, which keeps
        // a variant such as PRICE_DESC that shares a page with another sort. Otherwise the pager's
        // page decides, for example while a swipe has moved ahead of the view model.
        val selectedSort = if (pagerState.selectedPage == state.value.selectedSort.pageIndex()) {
            state.value.selectedSort
        } else {
            MerchantProductPages[pagerState.selectedPage]
        }
        val modifier = Modifier.onSizeChanged { tabsHeight.value = it.height }
        val onSortSelected = remember<(MerchantProductSort) -> Unit>(pagerState, viewModel) {
            { sort ->
                if (sort.pageIndex() == pagerState.selectedPage) {
                    // On the current page only the ascending price sort is sent again.
                    if (sort == MerchantProductSort.PRICE_ASC) {
                        viewModel.sendEvent(MerchantStoreEvent.SelectSort(sort))
                    }
                } else {
                    // Tapping another tab only moves the pager, and onPageSelectedAction in the
                    // product pager then sends the sort event.
                    pagerState.selectPage(sort.pageIndex())
                }
            }
        }
        MerchantProductSortTabs(
            selectedSort,
            onSortSelected,
            modifier,
        )
    }
}

private fun LazyListScope.merchantProductPager(
    state: State<MerchantStoreState>,
    pagerState: TabPagerState,
    viewModel: MerchantStoreViewModel,
    listStates: List<LazyListState>,
    pagerHeight: Dp,
    listBottomPadding: Dp,
    nestedScrollConnection: NestedScrollConnection,
    onSendUiEvent: (Long) -> Unit,
) {
    item("merchant-products") {
        // The pager gets a fixed height and joins the caller's nested scroll so it can sit inside
        // the outer lazy list.
        val modifier = Modifier
            .fillMaxWidth()
            .height(pagerHeight)
            .nestedScroll(nestedScrollConnection)
        // Page keys are the sort values, so each page keeps a stable identity.
        val pageKey = remember { { page: Int -> MerchantProductPages[page] } }
        val onPageSelected = remember<(Int) -> Unit>(state, viewModel) {
            { page -> onPageSelectedAction(viewModel, state, page) }
        }
        AppTabPager(
            pagerState,
            modifier,
            pageKey,
            onPageSelected = onPageSelected,
        ) { page ->
            // The last page shows the descending price order while it is selected.
            val pageSort = if (
                page == MerchantProductPages.lastIndex &&
                state.value.selectedSort == MerchantProductSort.PRICE_DESC
            ) {
                MerchantProductSort.PRICE_DESC
            } else {
                MerchantProductPages[page]
            }
            val currentState = state.value
            // Each page takes visibleProducts from a copy of the state with its own sort, so
            // neighbouring pages show their own order while the real state is left unchanged.
            val products = state.value.copy(selectedSort = pageSort).visibleProducts
            // listStates is indexed by page and must have at least one entry per element of
            // MerchantProductPages.
            val listState = listStates[page]
            val onRefresh = remember<() -> Unit>(viewModel) {
                { viewModel.sendEvent(MerchantStoreEvent.Refresh) }
            }
            MerchantProductList(
                currentState,
                products,
                listState,
                listBottomPadding,
                onRefresh,
                onSendUiEvent,
            )
        }
    }
}

private fun onPageSelectedAction(
    viewModel: MerchantStoreViewModel,
    state: State<MerchantStoreState>,
    page: Int,
) {
    // No event is sent when the settled page already matches the current sort's page, so a sort
    // chosen on that page is not replaced by the page's default sort.
    if (state.value.selectedSort.pageIndex() != page) {
        viewModel.sendEvent(MerchantStoreEvent.SelectSort(MerchantProductPages[page]))
    }
}

private fun shareMerchant(
    scope: CoroutineScope,
    message: MutableState<String>,
    weChatShare: WeChatWebpageShare,
) {
    // The share runs in the given scope, so this returns at once and merchantShareBlock reports
    // its result through message.
    scope.launch {
        merchantShareBlock(
            weChatShare = weChatShare,
            message = message,
        )
    }
}
