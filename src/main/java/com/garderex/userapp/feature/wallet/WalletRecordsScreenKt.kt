/*
 * Builds the stock-records page of the wallet feature, plus a few helpers beside it. The page
 * reads a WalletRecordsState and never changes it. Every user action, such as a tab change,
 * refresh, retry or load-more, leaves through a callback. The save path starts a coroutine that
 * calls PhotoLibrarySaver and reports back through two MutableState holders: a busy flag and the
 * snackbar text. A pure function picks which tab opens first.
 */
package com.garderex.userapp.feature.wallet

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.garderex.userapp.core.platform.PhotoLibrarySaver
import com.garderex.userapp.core.ui.AppPageScaffold
import com.garderex.userapp.core.ui.AppPageSystemBars
import com.garderex.userapp.core.ui.AppTopBarDefaults
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppTypography
import com.garderex.userapp.domain.model.WalletRecordTab
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Shared by the page background, the content column and the navigation bar, so these three stay
 * the same colour.
 */
private val StockRecordsPageBg: Color = AppColors.background

/**
 * Used for both the top bar container and the status bar, so the two read as one white strip.
 */
private val StockRecordsCardBg: Color = Color.White

private val StockRecordsText: Color = AppColors.textPrimary

/**
 * Holds no state of its own. The caller owns both MutableState holders, and that lets a composable
 * watch the busy flag and the message.
 */
private suspend fun saveWalletRecordsImage(
    saver: PhotoLibrarySaver,
    imageUrl: String,
    savingState: MutableState<Boolean>,
    snackbarText: MutableState<String?>,
) {
    // Set before the suspending call, so the flag already reads true while the save is still
    // running.
    savingState.value = true
    // Clears any earlier message first, so an old result is not left showing during a new save.
    snackbarText.value = null
    val result = saver.saveImage(imageUrl)
    // On success this is a fixed message. On failure it is the exception's message, or a fixed
    // fallback when that message is null.
    snackbarText.value = result.fold(
        onSuccess = { "图片已保存到系统相册" },
        onFailure = { it.message ?: "图片保存失败" },
    )
    savingState.value = false
}

// Ignores the click while a save is already running.
private fun onWalletRecordsSaveClick(
    scope: CoroutineScope,
    savingState: MutableState<Boolean>,
    saver: PhotoLibrarySaver,
    imageUrl: String,
    snackbarText: MutableState<String?>,
) {
    // The launch is gated on walletRecordsScreenFlag, which is passed the busy flag.
    if (!walletRecordsScreenFlag(savingState)) {
        // The save runs in the caller's scope, so cancelling that scope also stops a save that is
        // still running.
        scope.launch { saveWalletRecordsImage(saver, imageUrl, savingState, snackbarText) }
    }
}

/**
 * With tabs [A, B], a request for B returns B. A request for C, or no request at all, returns A.
 * An empty tabs list makes first() throw NoSuchElementException.
 */
fun resolveWalletRecordsInitialTab(
    tabs: List<WalletRecordTab>,
    requested: WalletRecordTab?,
): WalletRecordTab = requested?.takeIf { it in tabs } ?: tabs.first()

@Composable
private fun StockRecordsPage(
    state: WalletRecordsState,
    listState: LazyListState,
    onBack: () -> Unit,
    onSelectTab: (WalletRecordTab) -> Unit,
    onRefresh: () -> Unit,
    onRetry: () -> Unit,
    onLoadMore: () -> Unit,
) {
    // The back arrow and actions slots are left empty. The top bar insets are zero, and content
    // width is capped at 390dp.
    AppPageScaffold(
        title = "出入库明细",
        pageKey = "stock_records",
        onBack = onBack,
        modifier = Modifier.testTag("stock_records_screen"),
        backgroundColor = StockRecordsPageBg,
        navigationIcon = {},
        actions = {},
        topBarColors = AppTopBarDefaults.colors(
            containerColor = StockRecordsCardBg,
            contentColor = StockRecordsText,
            actionColor = Color(0xFF1F2321),
        ),
        topBarMetrics = AppTopBarDefaults.standard44(
            AppTypography.pageTitle.fontSize,
            AppTypography.pageTitle.lineHeight,
            FontWeight.Bold,
            navigationIconSize = 24.dp,
            actionIconSize = 24.dp,
            iconTouchSize = 40.dp,
        ),
        topBarWindowInsets = WindowInsets(0, 0, 0, 0),
        maxContentWidth = 390.dp,
        systemBarsStyle = AppPageSystemBars(
            statusBarColor = StockRecordsCardBg,
            navigationBarColor = StockRecordsPageBg,
            44.dp,
        ),
    ) { contentPadding ->
        StockRecordsPageContent(
            state = state,
            onSelectTab = onSelectTab,
            onRefresh = onRefresh,
            listState = listState,
            onLoadMore = onLoadMore,
            onRetry = onRetry,
            contentPadding = contentPadding,
        )
    }
}

/**
 * The opt-in is required because PullToRefreshBox is an experimental Material3 API.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun StockRecordsPageContent(
    state: WalletRecordsState,
    onSelectTab: (WalletRecordTab) -> Unit,
    onRefresh: () -> Unit,
    listState: LazyListState,
    onLoadMore: () -> Unit,
    onRetry: () -> Unit,
    contentPadding: PaddingValues,
) {
    Column(
        Modifier
            .fillMaxSize()
            .padding(contentPadding)
            .background(StockRecordsPageBg),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The tab row sits outside the refresh box, so it stays fixed while the list below is
        // pulled.
        StockRecordsTabs(state.selectedTab, onSelectTab)
        // The spinner shows only while state.isRefreshing is true, so onRefresh has to lead to a
        // state update that clears it.
        PullToRefreshBox(
            isRefreshing = state.isRefreshing,
            onRefresh = onRefresh,
            modifier = Modifier.fillMaxSize(),
        ) {
            StockRecordsPullToRefreshContent(
                state = state,
                listState = listState,
                onLoadMore = onLoadMore,
                onRetry = onRetry,
            )
        }
    }
}
