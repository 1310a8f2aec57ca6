/*
 * Renders a merchant's storefront as a header area above a pager of product lists, one page per
 * sort order, fed by the view model's uiState. The screen owns an outer list state for the whole
 * page and one inner list state per pager page, and hands both to MerchantStoreHeader along with a
 * nested scroll connection. Derived state over these scroll states decides when to ask the view
 * model for the next product page and drives HomeStatusBarEffect. Callbacks from the header update
 * the local page indices and the service popup state, and they run the chat and copy actions,
 * which both need the loaded store.
 */
package com.garderex.userapp.feature.home

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.garderex.userapp.core.ui.rememberTabPagerState
import com.garderex.userapp.core.ui.theme.AppColors
import kotlinx.coroutines.delay

private val StorePageBg = AppColors.background

private val StoreHeaderOverlay = Color.Black.copy(alpha = 0.58f)

private val StoreHeaderSubText = Color.White.copy(alpha = 0.85f)

private val StoreContactBackground = Color(0xFFFFF8E1)

internal val MerchantContentInset = 10.dp

private val MerchantServiceBadgeShape = RoundedCornerShape(14.dp)

private val MerchantServiceBadgeHeight = 24.dp

private val MerchantCouponHeight = 50.dp

/**
 * The order of this list sets the pager order, so a page index, its sort and its entry in
 * productListStates all line up; PRICE_DESC has no page of its own.
 */
private val MerchantProductPages = listOf(
    MerchantProductSort.COMPREHENSIVE,
    MerchantProductSort.SALES,
    MerchantProductSort.NEWEST,
    MerchantProductSort.PRICE_ASC,
)

// PRICE_DESC shares the last (price) page with PRICE_ASC.
private fun MerchantProductSort.pageIndex(): Int {
    // Any sort missing from the list gets -1 from indexOf.
    return if (this == MerchantProductSort.PRICE_DESC) MerchantProductPages.lastIndex else MerchantProductPages.indexOf(this)
}

@Composable
fun MerchantStoreScreen(
    viewModel: MerchantStoreViewModel,
    merchantId: Long,
    onBack: () -> Unit,
    onProductClick: (Long) -> Unit,
    onSearch: () -> Unit,
    onMerchantChat: (merchantUserId: Long, merchantName: String, avatarUrl: String) -> Unit,
) {
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    val outerListState = rememberLazyListState()
    // The start page follows the selected sort, so PRICE_DESC opens on page 3 of 4.
    val pagerState = rememberTabPagerState(initialPage = uiState.selectedSort.pageIndex()) { MerchantProductPages.size }
    // Mapping a constant list calls rememberLazyListState the same number of times in the same
    // order on every composition, so each page keeps its own scroll position.
    val productListStates = MerchantProductPages.map { rememberLazyListState() }
    val statusBarTop = WindowInsets.statusBars.getTop(LocalDensity.current)
    val clipboardManager = LocalClipboardManager.current
    val coroutineScope = rememberCoroutineScope()
    var currentPageIndex by remember { mutableStateOf(0) }
    var pinnedHeaderPageIndex by remember { mutableStateOf(0) }
    var serviceTitle by remember { mutableStateOf<String?>(null) }
    var servicePopupVisible by remember { mutableStateOf(false) }
    // These keys rebuild the derived state whenever the product count or any loading flag changes,
    // so the check runs against a current uiState.
    val currentPageScrolled by remember(
        pagerState,
        productListStates,
        uiState.products.size,
        uiState.hasMore,
        uiState.isLoading,
        uiState.isRefreshing,
        uiState.isLoadingMore,
    ) {
        derivedStateOf { derivedShowLoadMore(productListStates, pagerState, uiState) }
    }
    val productHeaderAnchored by remember(outerListState, statusBarTop) {
        derivedStateOf { derivedHeaderVisible(outerListState, statusBarTop, currentPageIndex) }
    }

    HomeStatusBarEffect(visible = productHeaderAnchored)

    // The connection is rebuilt when the page index changes, so it always works with the active
    // page.
    val storeScrollConnection = remember(outerListState, currentPageIndex, statusBarTop) {
        ProductScrollConnection(outerListState, statusBarTop, currentPageIndex)
    }
    LaunchedEffect(Unit) { viewModel.loadInitial() }
    // The effect restarts only when the flag flips, so loadNextPage runs once for each
    // false-to-true change, not on every scroll frame.
    LaunchedEffect(currentPageScrolled) {
        if (currentPageScrolled) viewModel.loadNextPage()
    }
    // Clears the service title again a moment after it was shown.
    LaunchedEffect(serviceTitle) {
        if (serviceTitle != null) {
            // If onServicePopupHidden clears the title first, the effect restarts with null and
            // does nothing.
            delay(2_000)
            serviceTitle = null
        }
    }
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .background(StorePageBg),
    ) {
        MerchantStoreHeader(
            viewModel = viewModel,
            headerVisible = productHeaderAnchored,
            bannerHeight = maxWidth,
            outerListState = outerListState,
            productListStates = productListStates,
            pagerState = pagerState,
            scrollConnection = storeScrollConnection,
            coroutineScope = coroutineScope,
            pageIndex = currentPageIndex,
            pinnedHeaderIndex = pinnedHeaderPageIndex,
            onBack = onBack,
            onSearch = onSearch,
            onPageChange = { page ->
                if (currentPageIndex != page) {
                    currentPageIndex = page
                    // The pinned index follows the new page at once and is capped at the last
                    // page, so page 5 would map to 3; onPagerSettled later sets the final value.
                    pinnedHeaderPageIndex = MerchantProductPages.lastIndex.coerceAtMost(page)
                }
            },
            onPagerSettled = { pinnedHeaderPageIndex = it },
            state = uiState,
            statusBarTop = statusBarTop,
            onProductClick = onProductClick,
            serviceTitle = serviceTitle,
            servicePopupVisible = servicePopupVisible,
            onServiceLongPress = { title ->
                serviceTitle = title.ifBlank { "商家服务" }
                servicePopupVisible = true
            },
            onServicePopupShown = { servicePopupVisible = false },
            onServicePopupHidden = { serviceTitle = null },
            merchantId = merchantId,
            onContactService = {
                val store = uiState.store
                if (store == null) {
                    // Before the store has loaded, a toast is shown instead of opening chat.
                    AppEvents.showToast("商家信息加载中")
                } else {
                    // A blank store name falls back to a default, and a null avatar becomes an
                    // empty string.
                    onMerchantChat(
                        store.merchantUserId,
                        store.storeName.ifBlank { "商家" },
                        store.merchantAvatar.orEmpty(),
                    )
                }
            },
            onCopyNumber = {
                val store = uiState.store
                if (store == null) {
                    AppEvents.showToast("商家信息加载中")
                } else {
                    // The store number is copied as plain text with no styling.
                    clipboardManager.setText(AnnotatedString(store.storeNumber))
                    AppEvents.showToast("已复制")
                }
            },
        )
    }
}
