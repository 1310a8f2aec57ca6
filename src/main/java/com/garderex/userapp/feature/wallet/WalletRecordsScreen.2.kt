/*
 * Shows a paged list of wallet activity records in one of two layouts. The stock layout has two
 * storage tabs. The balance layout has five transaction tabs, a record detail dialog and a
 * full-screen proof image viewer. The view model's uiState drives every list and paging flag. Each
 * user action (picking a tab, pulling to refresh, retrying, scrolling near the end) goes back as a
 * WalletRecordsEvent rather than changing state here. Local remembered state covers only the
 * overlays: toast text, the selected record, the proof image URL and the progress and result of
 * saving it. One-shot effects from the view model appear as a toast that clears itself.
 */
package com.garderex.userapp.feature.wallet

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import coil3.compose.AsyncImage
import com.garderex.userapp.core.platform.PhotoLibrarySaver
import com.garderex.userapp.core.ui.AppDialog
import com.garderex.userapp.core.ui.theme.AppBorders
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppShapes
import com.garderex.userapp.core.ui.theme.AppSizes
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography
import com.garderex.userapp.domain.model.WalletActivityRecord
import com.garderex.userapp.domain.model.WalletRecordTab
import kotlinx.coroutines.delay

/**
 * Holds the same value as StockRecordsPageBg; the root Box picks one of the two by stockMode.
 */
private val RecordsPageBg = AppColors.background

/**
 * Gold fill behind the save-to-album button in the proof viewer.
 */
private val RecordsGold = Color(0xFFF8C008)

private val RecordsText = AppColors.textBody

private val StockRecordsPageBg = AppColors.background

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun WalletRecordsScreen(
    viewModel: WalletRecordsViewModel,
    stockMode: Boolean,
    initialTab: WalletRecordTab? = null,
    onBack: () -> Unit = {}
) {
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    // Keyed on stockMode, so the tab list is rebuilt only when the mode flips. The stock layout
    // draws StockTabs with its own fixed list, so here this value feeds only RecordsTabs and the
    // initial tab lookup.
    val tabs = remember(stockMode) {
        if (stockMode) {
            listOf(
                WalletRecordTab.STORAGE,
                WalletRecordTab.MATERIAL_DEDUCTION
            )
        } else {
            listOf(
                WalletRecordTab.TRANSACTION,
                WalletRecordTab.WITHDRAW,
                WalletRecordTab.RECHARGE,
                WalletRecordTab.BUY_MATERIAL,
                WalletRecordTab.SELL_MATERIAL
            )
        }
    }
    // Recomputed on every recomposition and used as a key of the load effect below, so only a
    // change in the resolved tab sends a new Load.
    val resolvedInitialTab = resolveWalletRecordsInitialTab(tabs, initialTab)
    val listState = rememberLazyListState()
    // Toast text shown over the page; null means no toast.
    var toastMessage by remember { mutableStateOf<String?>(null) }
    // Record whose detail dialog is open. Only the balance branch sets it, through onRecordClick.
    var selectedRecord by remember { mutableStateOf<WalletActivityRecord?>(null) }
    var proofImageUrl by remember { mutableStateOf<String?>(null) }
    // Set to true while a save is in progress. The save button then shows a spinner instead of its
    // label.
    var isSavingProof by remember { mutableStateOf(false) }
    var saveMessage by remember { mutableStateOf<String?>(null) }
    // Remembered so the same saver instance is reused across recompositions.
    val photoLibrarySaver = remember { PhotoLibrarySaver() }
    val scope = rememberCoroutineScope()

    // Runs on first composition and again whenever stockMode or the resolved tab changes, each
    // time sending Load with the resolved tab. Recompositions that leave both keys equal do not
    // reload.
    LaunchedEffect(stockMode, resolvedInitialTab) {
        viewModel.sendEvent(WalletRecordsEvent.Load(resolvedInitialTab))
    }

    // Keyed on the viewModel, so effect collection restarts if a different instance is passed.
    // Both effect kinds overwrite toastMessage, so a new effect replaces a toast already on
    // screen. If the same text arrives while it is still showing, the toast timer key does not
    // change and the 1800 ms countdown is not restarted.
    LaunchedEffect(viewModel) {
        viewModel.effect.collect { effect ->
            when (effect) {
                WalletRecordsEffect.LoadMoreRejectedByInput -> toastMessage = "请先确认输入后，再继续加载"
                is WalletRecordsEffect.ShowMessage -> toastMessage = effect.message
            }
        }
    }

    // derivedStateOf re-evaluates as the list's layout info changes while scrolling, but it only
    // hands a new value to readers when the Boolean flips. The remember keys rebuild it whenever
    // the record count or any paging flag changes. lastVisibleIndex falls back to -1 before
    // anything is laid out. stickyHeaderVisible is false only at the very top: index 0 with offset
    // 0 gives false, while index 0 with offset 5 gives true.
    val shouldLoadMore by remember(listState, state.records.size, state.hasMore, state.isLoading, state.isRefreshing, state.isLoadingMore, state.loadMoreError) {
        derivedStateOf {
            val totalItems = listState.layoutInfo.totalItemsCount
            val lastVisibleIndex = listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: -1
            shouldAutoLoadWalletRecords(
                lastVisibleIndex = lastVisibleIndex,
                totalItems = totalItems,
                recordsCount = state.records.size,
                stickyHeaderVisible = listState.firstVisibleItemIndex > 0 || listState.firstVisibleItemScrollOffset > 0,
                hasMore = state.hasMore,
                isLoading = state.isLoading,
                isRefreshing = state.isRefreshing,
                isLoadingMore = state.isLoadingMore,
                hasLoadMoreError = state.loadMoreError != null
            )
        }
    }

    // Runs only when shouldLoadMore changes value, and sends a single LoadMore when it becomes
    // true. Another automatic load needs the value to drop to false and rise to true again.
    LaunchedEffect(shouldLoadMore) {
        if (shouldLoadMore) {
            viewModel.sendEvent(WalletRecordsEvent.LoadMore)
        }
    }

    // Jumps back to the top whenever the selected tab changes, so a new tab's records do not open
    // at the old tab's scroll offset. This also resets the scroll inputs to the auto-load check.
    LaunchedEffect(state.selectedTab) {
        listState.scrollToItem(0)
    }

    // The toast hides itself after a short delay.
    LaunchedEffect(toastMessage) {
        // Keyed on the message text, so a new message cancels the pending delay and starts a fresh
        // one. Setting the text to null reruns the effect with null, which does nothing.
        if (toastMessage != null) {
            delay(1800)
            toastMessage = null
        }
    }

    // The toast is drawn after the page content inside this Box, so it layers on top of the list.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(if (stockMode) StockRecordsPageBg else RecordsPageBg),
        contentAlignment = Alignment.TopStart
    ) {
        // The stock page only gets event callbacks. It has no record click, so the detail dialog
        // and proof viewer are never opened from this branch.
        if (stockMode) {
            StockRecordsPage(
                state = state,
                listState = listState,
                onBack = onBack,
                onSelectTab = { tab -> viewModel.sendEvent(WalletRecordsEvent.SelectTab(tab)) },
                onRefresh = { viewModel.sendEvent(WalletRecordsEvent.Refresh) },
                onRetry = { viewModel.sendEvent(WalletRecordsEvent.Retry) },
                onLoadMore = { viewModel.sendEvent(WalletRecordsEvent.LoadMore) }
            )
        } else {
            Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                WalletPageTopBar(
                    title = "余额流水记录",
                    testTagPrefix = "wallet_records",
                    onBack = onBack
                )
                RecordsTabs(
                    tabs = tabs,
                    selectedTab = state.selectedTab,
                    onSelectedTabChange = { tab -> viewModel.sendEvent(WalletRecordsEvent.SelectTab(tab)) }
                )

                PullToRefreshBox(
                    isRefreshing = state.isRefreshing,
                    onRefresh = { viewModel.sendEvent(WalletRecordsEvent.Refresh) },
                    modifier = Modifier.fillMaxSize()
                ) {
                    // Receives the view model and a click callback; a tapped record is stored in
                    // selectedRecord, which opens the detail dialog below.
                    refreshBoxContent(
                        listState = listState,
                        state = state,
                        viewModel = viewModel,
                        onRecordClick = { record -> selectedRecord = record }
                    )
                }
            }
        }
        toastMessage?.let { message ->
            WalletToast(
                message = message,
                modifier = Modifier.align(Alignment.Center)
            )
        }
    }

    // Drawn outside the root Box while a record is selected. onShowProof clears saveMessage before
    // setting the URL, so a result text from an earlier save does not appear under a new image.
    // selectedRecord is left as it is, so the detail dialog is still open once the viewer closes.
    selectedRecord?.let { record ->
        WithdrawDetailDialog(
            record = record,
            onDismiss = { selectedRecord = null },
            onShowProof = { url ->
                saveMessage = null
                proofImageUrl = url
            }
        )
    }

    // usePlatformDefaultWidth = false lets the black backdrop fill the whole window width. Tapping
    // the backdrop or the close glyph sets proofImageUrl to null, which removes this dialog.
    proofImageUrl?.let { imageUrl ->
        AppDialog(
            onDismissRequest = { proofImageUrl = null },
            properties = DialogProperties(
                usePlatformDefaultWidth = false
            )
        ) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.Black)
                    .noRippleClickable(onClick = { proofImageUrl = null }),
                contentAlignment = Alignment.Center
            ) {
                // Fit with full width scales the image to the screen width and keeps all of it
                // visible.
                AsyncImage(
                    model = imageUrl,
                    contentDescription = "转账凭证",
                    modifier = Modifier.fillMaxWidth(),
                    contentScale = ContentScale.Fit
                )
                Text(
                    text = "×",
                    color = Color.White,
                    style = AppTypography.largeSymbol,
                    textAlign = TextAlign.Center,
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .padding(AppSpacing.large)
                        .size(40.dp)
                        .noRippleClickable(onClick = { proofImageUrl = null })
                )
                // The background is applied before both paddings, so the dark panel extends under
                // the navigation bar while the button and text sit above it.
                Column(
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .fillMaxWidth()
                        .background(Color(0xFF202020))
                        .padding(horizontal = AppSpacing.section, vertical = AppSpacing.large)
                        .navigationBarsPadding(),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // isSavingProof is passed as a getter lambda, so saveProofToAlbum reads the
                    // current value when it runs rather than a value captured at composition. The
                    // setter lambdas write results back into this screen's remembered state.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 44.dp)
                            .clip(AppShapes.pill)
                            .background(RecordsGold)
                            .noRippleClickable(
                                onClick = {
                                    saveProofToAlbum(
                                        scope = scope,
                                        isSavingProof = { isSavingProof },
                                        setSavingProof = { isSavingProof = it },
                                        photoLibrarySaver = photoLibrarySaver,
                                        imageUrl = imageUrl,
                                        setSaveMessage = { saveMessage = it }
                                    )
                                }
                            ),
                        contentAlignment = Alignment.Center
                    ) {
                        if (isSavingProof) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(AppSizes.progressButton),
                                color = RecordsText,
                                strokeWidth = AppBorders.progress
                            )
                        } else {
                            Text(
                                text = "保存到相册",
                                color = RecordsText,
                                style = AppTypography.sectionTitle,
                                fontWeight = FontWeight.Bold
                            )
                        }
                    }
                    // Save result text, shown under the button once saveMessage is set.
                    saveMessage?.let { message ->
                        Spacer(modifier = Modifier.height(AppSpacing.small))
                        Text(
                            text = message,
                            color = Color.White,
                            style = AppTypography.hint
                        )
                    }
                }
            }
        }
    }
}

/**
 * Shows the error text through EmptyState above a fixed-width retry button that calls onRetry.
 */
@Composable
private fun RecordsErrorState(
    message: String,
    onRetry: () -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = AppSpacing.xl),
        verticalArrangement = Arrangement.spacedBy(AppSpacing.large),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        EmptyState(message = message)
        PrimaryButton(
            text = "重新加载",
            onClick = onRetry,
            cornerRadius = AppRadius.button,
            modifier = Modifier.width(AppSizes.retryCardWidth)
        )
    }
}

/**
 * Centred secondary-colour hint used for the empty list message.
 */
@Composable
private fun RecordsFooterMessage(message: String, modifier: Modifier = Modifier) {
    Box(modifier = modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
        Text(
            text = message,
            color = AppColors.textSecondary,
            style = AppTypography.footerHint,
            textAlign = TextAlign.Center
        )
    }
}

/**
 * Stateless stock layout. It takes listState from WalletRecordsScreen, so the auto-load check and
 * the tab-change scroll reset there act on this list.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun StockRecordsPage(
    state: WalletRecordsState,
    listState: LazyListState,
    onBack: () -> Unit,
    onSelectTab: (WalletRecordTab) -> Unit,
    onRefresh: () -> Unit,
    onRetry: () -> Unit,
    onLoadMore: () -> Unit
) {
    Column(modifier = Modifier.fillMaxSize()) {
        AppBackTopBar(title = "存储记录", containerColor = StockRecordsPageBg, titleColor = MarketText, onBackClick = onBack)
        StockTabs(selectedTab = state.selectedTab, onTabChange = onSelectTab)
        PullToRefreshBox(
            isRefreshing = state.isRefreshing,
            onRefresh = onRefresh,
            modifier = Modifier.fillMaxSize()
        ) {
            LazyColumn(
                state = listState,
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(bottom = AppSpacing.jumbo),
                verticalArrangement = Arrangement.spacedBy(0.dp)
            ) {
                stockRecordsListContent(
                    state = state,
                    onRetry = onRetry,
                    onLoadMore = onLoadMore
                )
            }
        }
    }
}

@Composable
private fun StockTabs(
    selectedTab: WalletRecordTab,
    onTabChange: (WalletRecordTab) -> Unit
) {
    // Labels and tab order are fixed here and do not read the tabs list built in
    // WalletRecordsScreen.
    val tabs = listOf(WalletRecordTab.STORAGE to "存储记录", WalletRecordTab.MATERIAL_DEDUCTION to "原料扣减")
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = AppSpacing.standard, vertical = AppSpacing.medium),
        horizontalArrangement = Arrangement.spacedBy(AppSpacing.medium)
    ) {
        tabs.forEach { (tab, label) ->
            val selected = tab == selectedTab
            Box(
                modifier = Modifier
                    .height(38.dp)
                    .clip(RoundedCornerShape(AppSpacing.captionCardHorizontal))
                    .background(if (selected) MarketTabGold.copy(alpha = 0.16f) else Color.Transparent)
                    .clickable { onTabChange(tab) }
                    .padding(horizontal = AppSpacing.cardContent),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = label,
                    color = if (selected) MarketTabGold else MarketSlate,
                    fontSize = AppSizes.title,
                    fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium
                )
            }
        }
    }
}

/**
 * The branches are checked in order: loading, then error, then empty, then records. Every earlier
 * branch needs records to be empty, so once records exist a refresh or error never replaces the
 * list. For example, isLoading with ten records still shows the ten rows. With no records,
 * isLoading and errorMessage both set shows the loading state.
 */
private fun LazyListScope.stockRecordsListContent(
    state: WalletRecordsState,
    onRetry: () -> Unit,
    onLoadMore: () -> Unit
) {
    when {
        state.isLoading && state.records.isEmpty() -> item { FullLoadingState() }
        state.errorMessage != null && state.records.isEmpty() -> {
            item { RecordsErrorState(message = state.errorMessage, onRetry = onRetry) }
        }
        state.records.isEmpty() -> item { RecordsFooterMessage(message = "暂无记录") }
        else -> {
            itemsIndexed(state.records, key = { index, item -> "${item.uiType}_${item.id}_${index % 3}" }) { _, record ->
                StockRecordRow(record = record)
            }
            // Always appended after the records. It receives the paging flags, the load-more error
            // and a manual onLoadMore alongside the scroll-triggered one.
            item {
                WalletLoadMoreFooter(
                    modifier = Modifier.fillMaxWidth(),
                    contentColor = MarketSlate,
                    hasMore = state.hasMore,
                    isLoadingMore = state.isLoadingMore,
                    loadError = state.loadMoreError,
                    onLoadMore = onLoadMore
                )
            }
        }
    }
}

@Composable
private fun StockRecordRow(record: WalletActivityRecord) {
    Column(modifier = Modifier.fillMaxWidth().background(AppColors.background)) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = AppSpacing.standard, vertical = AppSpacing.lg),
            verticalAlignment = Alignment.CenterVertically
        ) {
            WalletIconBadge(
                label = record.headline,
                size = 42,
                backgroundColor = MarketTabGold.copy(alpha = 0.20f),
                contentColor = MarketAvatarText
            )
            Spacer(modifier = Modifier.width(AppSpacing.lg))
            // weight(1f) gives the text column all width left after the badge and the amount
            // column. Long text ellipsizes instead of pushing the amount aside; the amount column
            // keeps at least 72 dp.
            Column(modifier = Modifier.weight(1f)) {
                Text(text = record.headline, color = AppColors.textBody, fontSize = AppSizes.title, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Spacer(modifier = Modifier.height(AppSpacing.tiny))
                // Material name with result, and the creation time, share one Text split by a
                // newline with maxLines = 2. If the first part wraps, the time line is cut off by
                // the ellipsis.
                Text(
                    text = "${stockRecordMaterialName(record)}  ${record.result}\n${record.createdAt}",
                    color = AppColors.textSecondary,
                    fontSize = AppSizes.small,
                    lineHeight = 17.sp,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )
            }
            Column(modifier = Modifier.widthIn(min = 72.dp), horizontalAlignment = Alignment.End) {
                Text(text = record.amount, color = AppColors.textBody, fontSize = AppSizes.price, fontWeight = FontWeight.Bold, textAlign = TextAlign.End)
                Spacer(modifier = Modifier.height(AppSpacing.cardGap))
                Text(text = record.status, color = MarketTabGold, fontSize = AppSizes.smallMeta, fontWeight = FontWeight.Medium)
            }
        }
        HorizontalDivider(color = MarketLine2)
    }
}

/**
 * Takes the last "·"-separated segment of the subtitle, trimmed. For example, "A · B" gives "B",
 * and a subtitle with no separator is returned whole, trimmed.
 */
private fun stockRecordMaterialName(record: WalletActivityRecord): String {
    return record.subtitle
        .split("·")
        .lastOrNull()
        ?.trim()
        ?: record.title
}
