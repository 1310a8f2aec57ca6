/*
 * The wallet records (余额流水) and stock records (出入库明细) pages: one WalletRecordsScreen
 * drawn in the balance layout (five transaction tabs, record cards, a withdrawal detail dialog
 * and a full-screen proof image viewer) or the stock layout (two storage tabs and stock cards).
 * The view model's uiState drives every list and paging flag; each user action goes back as a
 * WalletRecordsEvent. Local remembered state covers only the overlays.
 *
 * The colors, corner shape and text styles below are shared by both pages. Theme-derived values
 * read AppColors or copy AppTypography, so they follow theme changes, while the Color(0x...)
 * literals are fixed ARGB values that ignore the theme.
 */
package com.garderex.userapp.feature.wallet

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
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
import com.garderex.userapp.core.ui.AppPageScaffold
import com.garderex.userapp.core.ui.AppPageSystemBars
import com.garderex.userapp.core.ui.AppTopBarDefaults
import com.garderex.userapp.core.ui.CommonStatusContent
import com.garderex.userapp.core.ui.CommonStatusType
import com.garderex.userapp.core.ui.inferCommonStatusType
import com.garderex.userapp.core.ui.theme.AppBorders
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppElevation
import com.garderex.userapp.core.ui.theme.AppShapes
import com.garderex.userapp.core.ui.theme.AppSizes
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography
import com.garderex.userapp.domain.model.WalletActivityRecord
import com.garderex.userapp.domain.model.WalletRecordTab
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// ==== WalletRecordsScreen.kt
// ── 颜色常量 ──
private val RecordsPageBg         = AppColors.background         // 页面背景
/**
 * Hard-coded colors such as this one stay the same if AppColors changes.
 */
private val RecordsGold           = Color(0xFFF8C008)             // 主金色
private val RecordsText           = AppColors.textBody            // 正文
/**
 * Internal rather than private, so other files in the module can reuse this gray.
 */
internal val RecordsGray          = AppColors.textSecondary       // 灰色
private val RecordsHint           = AppColors.textHint            // 提示
private val RecordsRed            = Color(0xFFFF4D4F)             // 红色
private val RecordsAmount         = Color(0xFFF04834)             // 金额
private val RecordsSuccess        = Color(0xFF4CAF50)             // 已确认
private val RecordsSuccessBg      = Color(0xFFF0FBF0)             // 已确认标签背景
private val RecordsPending        = AppColors.textGold            // 待确认
private val RecordsPendingBg      = Color(0xFFFFF7E0)             // 待确认标签背景
private val RecordsFailureBg      = Color(0xFFFFEDED)             // 失败标签背景
/**
 * One shape instance with a fixed 6dp radius, shared by every detail action that uses it.
 */
private val RecordsDetailActionShape = RoundedCornerShape(6.dp)

// ── 通用文字样式 ──
private val RecordsTabStyle = AppTypography.body.copy(
    fontSize = 15.sp,
    lineHeight = 18.sp,
)

/**
 * copy keeps every other attribute of sectionTitle, such as weight and color, and replaces only
 * size and line height.
 */
private val RecordsCardTitleStyle = AppTypography.sectionTitle.copy(
    fontSize = 15.sp,
    lineHeight = 18.sp,
)

/**
 * Only the line height is overridden, so the font size still comes from AppTypography.body.
 */
private val RecordsInfoStyle = AppTypography.body.copy(
    lineHeight = 17.sp,
)

private val RecordsTimeStyle = AppTypography.hint.copy(
    lineHeight = 14.sp,
)

private val RecordsBadgeStyle = AppTypography.assistLabel.copy(
    lineHeight = 13.sp,
)

/**
 * The font size comes from pageTitle; only the line height is pinned to 22sp.
 */
private val RecordsAmountStyle = AppTypography.pageTitle.copy(
    lineHeight = 22.sp,
)

private val RecordsDetailActionStyle = AppTypography.assistLabel.copy(
    lineHeight = 13.sp,
)

// ── 库存流水颜色常量 ──
private val StockRecordsPageBg        = AppColors.background      // 页面背景
private val StockRecordsCardBg        = Color.White                // #FFFFFF 卡片背景
/**
 * Internal, like StockRecordsHint, so both can be used outside this file.
 */
internal val StockRecordsText         = AppColors.textPrimary      // 主文字
internal val StockRecordsHint         = AppColors.textHint         // 提示

private val StockRecordsDivider       = Color(0xFFF0F0F0)          // 分隔线
/**
 * Taken from the theme, unlike the fixed StockRecordsDivider above it.
 */
private val StockRecordsTabDivider    = AppColors.divider          // Tab下分隔线

private val StockRecordsGold          = AppColors.actionGold       // 金色
private val StockRecordsIncrease      = Color(0xFF27AE60)          // 增加
private val StockRecordsDecrease      = Color(0xFFE84C3D)          // 减少
private val StockRecordsConfirmedBg   = Color(0xFFF0FBF0)          // 已确认标签底

// 类型标签颜色
private val StockRecordsGoldTagText      = Color(0xFFB7791F)
/**
 * Each tag tier pairs a text color with a background; silver and platinum also have a dot color,
 * gold does not.
 */
private val StockRecordsGoldTagBg        = Color(0xFFFFF8E1)
private val StockRecordsSilverTagText    = Color(0xFF667085)
private val StockRecordsSilverTagBg      = Color(0xFFF2F4F7)
private val StockRecordsSilverTagDot     = Color(0xFF98A2B3)
private val StockRecordsPlatinumTagText  = Color(0xFF4F6B78)
private val StockRecordsPlatinumTagBg    = Color(0xFFEDF4F7)
private val StockRecordsPlatinumTagDot   = Color(0xFF8FAAB7)

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun WalletRecordsScreen(
    viewModel: WalletRecordsViewModel,
    stockMode: Boolean,
    initialTab: WalletRecordTab? = null,
    onBack: () -> Unit = {}
) {
    val stateHolder = viewModel.uiState.collectAsStateWithLifecycle()
    val state by stateHolder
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
    // Record whose detail dialog is open. Only the balance branch sets it, through a card's detail
    // action.
    val selectedRecordState = remember { mutableStateOf<WalletActivityRecord?>(null) }
    var selectedRecord by selectedRecordState
    var proofImageUrl by remember { mutableStateOf<String?>(null) }
    // Set to true while a save is in progress. The save button then shows a spinner instead of its
    // label.
    val savingProofState = remember { mutableStateOf(false) }
    val isSavingProof by savingProofState
    val saveMessageState = remember { mutableStateOf<String?>(null) }
    var saveMessage by saveMessageState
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
                else -> Unit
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
                lastVisibleItemIndex = lastVisibleIndex,
                totalItemsCount = totalItems,
                itemCount = state.records.size,
                userHasScrolled = listState.firstVisibleItemIndex > 0 || listState.firstVisibleItemScrollOffset > 0,
                hasMore = state.hasMore,
                loading = state.isLoading,
                refreshing = state.isRefreshing,
                loadingMore = state.isLoadingMore,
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
                    pagePath = "wallet_records",
                    onBack = onBack
                )
                RecordsTabs(
                    tabs = tabs,
                    selected = state.selectedTab,
                    onSelect = { tab -> viewModel.sendEvent(WalletRecordsEvent.SelectTab(tab)) }
                )

                PullToRefreshBox(
                    isRefreshing = state.isRefreshing,
                    onRefresh = { viewModel.sendEvent(WalletRecordsEvent.Refresh) },
                    modifier = Modifier.fillMaxSize()
                ) {
                    // Receives the view model and the selected-record holder; a record whose detail
                    // action is tapped is stored in selectedRecord, which opens the detail dialog below.
                    WalletRecordsPullContent(
                        listState = listState,
                        state = stateHolder,
                        viewModel = viewModel,
                        selectedRecord = selectedRecordState,
                        contentBox = this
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
                    // The busy flag and the message are passed as their MutableState holders, so
                    // onWalletRecordsSaveClick reads the current value when it runs rather than a
                    // value captured at composition, and writes results back into them.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 44.dp)
                            .clip(AppShapes.pill)
                            .background(RecordsGold)
                            .noRippleClickable(
                                onClick = {
                                    onWalletRecordsSaveClick(
                                        scope = scope,
                                        savingState = savingProofState,
                                        saver = photoLibrarySaver,
                                        imageUrl = imageUrl,
                                        snackbarText = saveMessageState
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
 * Label for the footer button shown after a load-more failure. Tapping that button sends LoadMore
 * again.
 */
@Composable
private fun LoadMoreLabel() {
    Text("点击重试", color = RecordsGold, style = AppTypography.hint)
}

@Composable
internal fun WalletRecordsPullContent(
    listState: LazyListState,
    state: State<WalletRecordsState>,
    viewModel: WalletRecordsViewModel,
    selectedRecord: MutableState<WalletActivityRecord?>,
    contentBox: BoxScope
) {
    // Branch order matters: isLoading wins even when records already exist, and an error is shown
    // full screen only when the list is empty.
    when {
        state.value.isLoading -> {
            Box(Modifier.fillMaxSize(), Alignment.Center) { CircularProgressIndicator(color = RecordsGold) }
        }

        // 列表为空时：有错误展示错误文案和重试，否则展示空态。
        state.value.records.isEmpty() -> {
            // When there is an error, inferCommonStatusType classifies it using a fixed fallback
            // title. When there is none, the page is the plain EMPTY type.
            val type = state.value.error?.let { inferCommonStatusType("流水加载失败", it) } ?: CommonStatusType.EMPTY
            // onRetry stays null unless there is an error. In the error case the title is dropped
            // and the error text becomes the message. The retry lambda is remembered per
            // viewModel, so each recomposition passes the same instance.
            CommonStatusContent(
                type = type,
                onAction = if (state.value.error == null) null else remember(viewModel) {
                    { viewModel.sendEvent(WalletRecordsEvent.Retry) }
                },
                modifier = Modifier.fillMaxSize(),
                title = "暂无数据".takeIf { state.value.error == null },
                description = state.value.error ?: "这里暂时没有流水记录"
            )
        }

        else -> LazyColumn(
            modifier = Modifier.fillMaxSize(),
            state = listState,
            contentPadding = PaddingValues(AppSpacing.small, AppSpacing.small, AppSpacing.small, AppSpacing.small),
            verticalArrangement = Arrangement.spacedBy(AppSpacing.small),
            content = remember<LazyListScope.() -> Unit>(state, viewModel) {
                {
                    // The enclosing content lambda is remembered per State object and viewModel,
                    // and it reads state.value each time it runs, so it still sees new records.
                    // LazyColumn rejects duplicate keys, so every record.key must be unique.
                    items(state.value.records, key = { it.key }) { record ->
                        WalletRecordCard(record, onDetail = { selectedRecord.value = record })
                    }
                    // 列表底部：加载更多中、加载失败可重试、没有更多。
                    item {
                        // The footer keeps at least 42dp of height and adds navigation bar
                        // padding, so it is not drawn under the system bar.
                        Box(
                            Modifier
                                .fillMaxWidth()
                                .heightIn(min = 42.dp)
                                .navigationBarsPadding(),
                            contentAlignment = Alignment.Center
                        ) {
                            // The checks run in order: a running load-more shows a spinner, then a
                            // load-more error shows the retry button, then the end-of-list text.
                            // When more pages remain and nothing is pending, the box stays empty.
                            when {
                                state.value.isLoadingMore -> CircularProgressIndicator(
                                    modifier = Modifier.size(AppSizes.progressButton),
                                    color = RecordsGold,
                                    strokeWidth = AppBorders.progress
                                )

                                state.value.loadMoreError != null -> TextButton(
                                    onClick = remember(viewModel) {
                                        { viewModel.sendEvent(WalletRecordsEvent.LoadMore) }
                                    }
                                ) {
                                    LoadMoreLabel()
                                }

                                !state.value.hasMore -> Text(
                                    "没有更多了",
                                    color = RecordsHint,
                                    style = AppTypography.hint
                                )
                            }
                        }
                    }
                }
            }
        )
    }
}

// Pull-to-refresh content of the stock records page: a spinner while loading,
// an empty or error status, or the scrolling list with its load-more footer.
@Composable
private fun BoxScope.StockRecordsPullContent(
    state: WalletRecordsState,
    listState: LazyListState,
    onLoadMore: () -> Unit,
    onRetry: () -> Unit
) {
    // Branch order matters: while isLoading is true, any records already held are not shown and
    // only the full-screen spinner appears.
    when {
        state.isLoading -> Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center
        ) {
            CircularProgressIndicator(color = StockRecordsGold)
        }
        // An empty list with an error shows the error text, a retry action and a type inferred
        // from that error, with no title. With no error it shows the empty type, the fixed empty
        // message and a title, and no retry.
        state.records.isEmpty() -> CommonStatusContent(
            type = state.error?.let { inferCommonStatusType("流水加载失败", it) } ?: CommonStatusType.EMPTY,
            description = state.error ?: "这里暂时没有出入库记录",
            onAction = if (state.error != null) onRetry else null,
            title = if (state.error == null) "暂无记录" else null,
            modifier = Modifier.fillMaxSize()
        )
        else -> LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .testTag("stock_records_list"),
            state = listState,
            contentPadding = PaddingValues(
                start = StockRecordsLayout.CardHorizontalPadding,
                top = StockRecordsLayout.CardVerticalGap,
                end = StockRecordsLayout.CardHorizontalPadding,
                bottom = AppSpacing.section
            ),
            verticalArrangement = Arrangement.spacedBy(StockRecordsLayout.CardVerticalGap)
        ) {
            // Rows are keyed by each record's key, so keys must be unique within records, since
            // LazyColumn throws on duplicate keys.
            items(
                items = state.records,
                key = { it.key }
            ) { record ->
                StockRecordCard(record)
            }

            // Footer: load-more progress, retry button, or end-of-list hint
            item {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 42.dp),
                    contentAlignment = Alignment.Center
                ) {
                    // Checked in order: an in-flight page load wins over an earlier loadMoreError,
                    // and the end hint shows only when hasMore is false. If more pages exist and
                    // nothing is loading or failed, the box stays empty but keeps its 42 dp
                    // minimum height.
                    when {
                        state.isLoadingMore -> CircularProgressIndicator(
                            modifier = Modifier.size(AppSizes.progressButton),
                            color = StockRecordsGold,
                            strokeWidth = AppBorders.progress
                        )
                        state.loadMoreError != null -> TextButton(onClick = onLoadMore) {
                            Text(
                                text = "加载失败，点击重试",
                                color = StockRecordsHint,
                                style = AppTypography.hint
                            )
                        }
                        !state.hasMore -> Text(
                            text = "暂无更多",
                            color = StockRecordsHint,
                            style = AppTypography.hint
                        )
                    }
                }
            }
        }
    }
}

// Tab row switching between the storage and the material deduction records.
@Composable
private fun StockRecordsTabs(
    selected: WalletRecordTab,
    onSelect: (WalletRecordTab) -> Unit,
) {
    // The outer column stacks the tab row over the divider; heightIn sets only a minimum, so
    // larger text can make the header grow.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = StockRecordsLayout.TabHeight)
            .background(StockRecordsCardBg)
            .testTag("stock_records_tabs"),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 43.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // The fixed list order puts storage on the left, and weight(1f) gives each tab half
            // the width. A WalletRecordTab value missing from this list gets no tab.
            listOf(WalletRecordTab.STORAGE, WalletRecordTab.MATERIAL_DEDUCTION).forEach { tab ->
                val isSelected = selected == tab
                // A tap reports its tab even when that tab is already selected, so the caller
                // decides whether to ignore it. Every tab except STORAGE gets the deduction test
                // tag.
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .heightIn(min = 43.dp)
                        .noRippleClickable { onSelect(tab) }
                        .testTag(
                            if (tab == WalletRecordTab.STORAGE) {
                                "stock_records_tab_storage"
                            } else {
                                "stock_records_tab_deduction"
                            },
                        ),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Spacer(Modifier.height(AppSpacing.small))
                    // The label box keeps at least 18dp even with shorter text, so the indicator
                    // sits at the same height under both tabs.
                    Box(
                        modifier = Modifier.heightIn(min = 18.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            text = tab.title,
                            color = if (isSelected) StockRecordsText else StockRecordsHint,
                            style = AppTypography.sectionTitle,
                            fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal,
                        )
                    }
                    Spacer(Modifier.height(AppSpacing.tiny))
                    // The indicator always takes its 28 by 3 dp and is only transparent when
                    // unselected, so a change of selection never moves the labels.
                    Box(
                        modifier = Modifier
                            .width(28.dp)
                            .height(3.dp)
                            .background(if (isSelected) StockRecordsGold else Color.Transparent),
                    )
                    Spacer(Modifier.height(AppSpacing.small))
                }
            }
        }
        // This divider spans the full width under both tabs, with its thickness taken from
        // AppBorders.divider.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(AppBorders.divider)
                .background(StockRecordsTabDivider),
        )
    }
}

// Card for a single stock record: order line, status tag, title, amount, metal tag and time.
@Composable
private fun StockRecordCard(
    record: WalletActivityRecord
) {
    // Every tab value other than STORAGE takes the decrease styling.
    val isStorage = record.tab == WalletRecordTab.STORAGE
    val amountColor = if (isStorage) StockRecordsIncrease else StockRecordsDecrease
    // Modifier order matters here. The shadow is drawn before the clip and with clip = false, so
    // the rounded clip does not cut it off. The background comes after the clip, so it fills only
    // the rounded shape, and padding comes last, so content sits inside that fill. The test tag
    // embeds record.key, so keys must differ between records for a test to find one card.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .shadow(
                elevation = AppElevation.floating,
                shape = AppShapes.card,
                clip = false,
                ambientColor = Color.Black.copy(alpha = 0.04f),
                spotColor = Color.Black.copy(alpha = 0.04f)
            )
            .clip(
                AppShapes.card
            )
            .background(StockRecordsCardBg)
            .padding(AppSpacing.large)
            .testTag("stock_records_card_${record.key}"),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Storage records get a 21dp minimum header height, matching the badge's minimum, so their
        // header stays the same height whether or not the badge shows; other records use 14dp.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = if (isStorage) 21.dp else 14.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // An order number that is empty or whitespace-only is shown as "--". weight(1f) gives
            // this label the leftover width, and it ellipsizes on one line, so the badge is never
            // pushed off the row.
            Text(
                text = "订单编号: ${record.orderNo.ifBlank { "--" }}",
                modifier = Modifier.weight(1f),
                color = StockRecordsHint,
                style = AppTypography.hint,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            // The badge shows only for STORAGE records with a non-blank statusMessage, yet its
            // text and colors come from record.status; the message only decides visibility.
            if (isStorage && record.statusMessage.isNotBlank()) {
                Spacer(modifier = Modifier.width(AppSpacing.small))
                val statusColors = stockStorageStatusColors(record.status)
                Box(
                    modifier = Modifier
                        .heightIn(min = 21.dp)
                        .widthIn(min = 49.dp)
                        .clip(AppShapes.tag)
                        .background(statusColors.background)
                        .padding(horizontal = AppSpacing.small),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = stockStorageStatusText(record.status),
                        color = statusColors.foreground,
                        style = AppTypography.assistLabel,
                        fontWeight = FontWeight.Medium,
                        maxLines = 1
                    )
                }
            }
        }
        // Equal medium gaps above and below a divider of AppBorders.divider thickness separate the
        // header from the body.
        Spacer(modifier = Modifier.height(AppSpacing.medium))
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(AppBorders.divider)
                .background(StockRecordsDivider)
        )
        Spacer(modifier = Modifier.height(AppSpacing.medium))
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(AppSpacing.medium)
        ) {
            // The title takes all width the amount does not use, so a long title wraps downward
            // instead of squeezing the single-line amount. Top alignment keeps the amount level
            // with the title's first line.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 19.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                Text(
                    text = record.title,
                    modifier = Modifier.weight(1f),
                    color = StockRecordsText,
                    style = AppTypography.sectionTitle,
                    fontWeight = FontWeight.Bold
                )
                Spacer(modifier = Modifier.width(AppSpacing.small))
                // The amount string comes from the record through stockRecordAmountText, and its
                // color is chosen by tab above.
                Text(
                    text = stockRecordAmountText(record),
                    color = amountColor,
                    style = AppTypography.inlineAmount,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.End,
                    maxLines = 1
                )
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                StockRecordMetalTag(record.metalTypeName)
                // This weighted spacer pushes the time to the right edge whatever the width of the
                // metal tag.
                Spacer(modifier = Modifier.weight(1f))
                // createTime is displayed exactly as stored, with no formatting here.
                Text(
                    text = record.createTime,
                    color = StockRecordsHint,
                    style = AppTypography.hint,
                    textAlign = TextAlign.End,
                    maxLines = 1
                )
            }
        }
    }
}

/**
 * If selected matches none of the tabs, every label is drawn unselected and no indicator shows; an
 * empty list leaves only the surface strip and divider.
 */
@Composable
private fun RecordsTabs(
    tabs: List<WalletRecordTab>,
    selected: WalletRecordTab,
    onSelect: (WalletRecordTab) -> Unit,
) {
    // The Box is the parent so that the divider can be drawn over the tab row at its bottom edge.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(44.dp)
            .background(AppColors.surface),
    ) {
        Row(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = AppSpacing.large),
        ) {
            // weight(1f) splits the padded row evenly, so three tabs each get a third of the width
            // left after the horizontal padding.
            tabs.forEach { tab ->
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .height(44.dp)
                        .noRippleClickable { onSelect(tab) },
                ) {
                    // Selection is decided by equality with selected, which sets both the colour
                    // and the bold weight.
                    Text(
                        text = tab.title,
                        modifier = Modifier.align(Alignment.Center),
                        color = if (selected == tab) AppColors.textPrimary else AppColors.textSecondary,
                        style = RecordsTabStyle,
                        fontWeight = if (selected == tab) FontWeight.Bold else FontWeight.Normal,
                    )
                    // The indicator always keeps its 28 by 3 dp size and is only transparent when
                    // unselected, so the labels never shift as the selection changes. Clip comes
                    // before background so the fill takes the pill shape.
                    Box(
                        modifier = Modifier
                            .align(Alignment.BottomCenter)
                            .padding(bottom = AppSpacing.tiny)
                            .width(28.dp)
                            .height(3.dp)
                            .clip(AppShapes.pill)
                            .background(if (selected == tab) AppColors.actionGold else Color.Transparent),
                    )
                }
            }
        }
        // The divider sits outside the padded Row, so it spans the full width.
        Box(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .height(AppBorders.divider)
                .background(AppColors.divider),
        )
    }
}

/**
 * Stateless, so its output depends only on record. The card itself has no click handler, and only
 * the withdrawal detail action calls onDetail.
 */
@Composable
fun WalletRecordCard(
    record: WalletActivityRecord,
    onDetail: () -> Unit
) {
    // True for these five tabs. Any other tab gets its title in normal weight with the hint style
    // instead of the bold card title style.
    val showOrderTitle =
        record.tab == WalletRecordTab.TRANSACTION ||
            record.tab == WalletRecordTab.WITHDRAW ||
            record.tab == WalletRecordTab.RECHARGE ||
            record.tab == WalletRecordTab.BUY_MATERIAL ||
            record.tab == WalletRecordTab.SELL_MATERIAL
    // Clip comes before background, so the surface fill follows the large-card corners. Padding
    // comes last, so it insets the content rather than the fill.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(AppShapes.largeCard)
            .background(AppColors.surface)
            .padding(AppSpacing.cardContent),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = record.title,
            modifier = Modifier.fillMaxWidth(),
            color = AppColors.textPrimary,
            fontWeight = if (showOrderTitle) FontWeight.Bold else FontWeight.Normal,
            style = if (showOrderTitle) RecordsCardTitleStyle else AppTypography.hint
        )
        Spacer(modifier = Modifier.height(AppSpacing.medium))
        // A box one divider thick draws the horizontal rule between the title and the details.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(AppBorders.divider)
                .background(AppColors.divider)
        )
        Spacer(modifier = Modifier.height(AppSpacing.medium))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            // weight(1f) gives the left column all the width the right column does not take, so
            // the right column keeps its natural width.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(AppSpacing.compact)
            ) {
                WalletRecordPrimaryInfo(record = record)
                Text(text = record.createTime, color = RecordsHint, style = RecordsTimeStyle)
                // The remark line appears only when the remark has non-whitespace text, so a blank
                // remark leaves no empty label.
                val remark = walletRecordRemark(record)
                if (remark.isNotBlank()) {
                    Text(
                        text = "备注：$remark",
                        color = RecordsHint,
                        style = RecordsTimeStyle
                    )
                }
            }
            Spacer(modifier = Modifier.width(AppSpacing.small))
            Column(
                horizontalAlignment = Alignment.End,
                verticalArrangement = Arrangement.spacedBy(AppSpacing.medium)
            ) {
                // A blank amount hides the whole amount block, including the recharge caption.
                val amount = recordAmountText(record)
                if (amount.isNotBlank()) {
                    Column(
                        horizontalAlignment = Alignment.End,
                        verticalArrangement = Arrangement.spacedBy(AppSpacing.compact)
                    ) {
                        // Only recharge records get a caption above the amount.
                        // isRequestedRechargeAmount chooses between the requested-amount label and
                        // the recharge-amount label.
                        if (record.tab == WalletRecordTab.RECHARGE) {
                            Text(
                                text = if (record.isRequestedRechargeAmount) "申请金额" else "充值金额",
                                color = RecordsGray,
                                style = RecordsTimeStyle
                            )
                        }
                        // Capped at 160dp and one line, so a long amount is cut off with an
                        // ellipsis instead of squeezing the left column.
                        Text(
                            text = amount,
                            modifier = Modifier.widthIn(max = 160.dp),
                            color = RecordsAmount,
                            fontWeight = FontWeight.Bold,
                            textAlign = TextAlign.End,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                            style = RecordsAmountStyle
                        )
                    }
                }
                // A buy shows a plus sign and a sell shows a minus. For example, a buy record with
                // weight 2.5 shows the metal name followed by +(2.5g).
                if (record.tab == WalletRecordTab.BUY_MATERIAL || record.tab == WalletRecordTab.SELL_MATERIAL) {
                    val sign = if (record.tab == WalletRecordTab.BUY_MATERIAL) "+" else "-"
                    Text(
                        text = "${record.metalTypeName}$sign(${record.weight}g)",
                        color = AppColors.textGold,
                        textAlign = TextAlign.End,
                        style = RecordsTimeStyle
                    )
                }
                // The detail action appears only for withdrawal records whose status equals 1.
                if (record.tab == WalletRecordTab.WITHDRAW && record.status == 1) {
                    // noRippleClickable comes after border and padding, so the tap area covers the
                    // whole bordered, padded label.
                    Text(
                        text = "查看详情",
                        modifier = Modifier
                            .border(AppBorders.standard, AppColors.actionGold, RecordsDetailActionShape)
                            .padding(horizontal = 10.dp, vertical = AppSpacing.tiny)
                            .noRippleClickable(onClick = onDetail),
                        color = AppColors.textGold,
                        fontWeight = FontWeight.Bold,
                        style = RecordsDetailActionStyle
                    )
                }
            }
        }
    }
}

/**
 * Starts on the TRANSACTION tab at page 0 with no records, and with hasMore true so that more
 * records may be requested before any response arrives.
 */
data class WalletRecordsUiState(
    val selectedTab: WalletRecordTab = WalletRecordTab.TRANSACTION,
    val page: Int = 0,
    val records: List<WalletActivityRecord> = emptyList(),
    val refreshing: Boolean = false,
    val hasMore: Boolean = true,
    val loadError: Boolean = false
)


/**
 * Gives each of the seven tabs its own fixed string; the when covers every enum value, so adding a
 * tab fails to compile until it gets a string here.
 */
private val WalletRecordTab.emptyText: String
    get() = when (this) {
        WalletRecordTab.WITHDRAW -> "\u6682\u65e0\u63d0\u73b0\u8bb0\u5f55"
        WalletRecordTab.TRANSACTION -> "\u6682\u65e0\u670d\u52a1\u8bb0\u5f55"
        WalletRecordTab.MATERIAL_DEDUCTION -> "\u6682\u65e0\u6263\u6599\u6536\u8d27\u8bb0\u5f55"
        WalletRecordTab.BUY_MATERIAL -> "\u6682\u65e0\u8d2d\u4e70\u677f\u6750\u8bb0\u5f55"
        WalletRecordTab.SELL_MATERIAL -> "\u6682\u65e0\u5356\u51fa\u677f\u6750\u8bb0\u5f55"
        WalletRecordTab.STORAGE -> "\u6682\u65e0\u868c\u572c\u5165\u5e93\u8bb0\u5f55"
        WalletRecordTab.RECHARGE -> "\u6682\u65e0\u5145\u503c\u8bb0\u5f55"
    }

@Composable
private fun WalletRecordPrimaryInfo(record: WalletActivityRecord) {
    // Weight tabs show two detail lines and return early, so they never get the status badge or
    // the money line below.
    if (record.tab == WalletRecordTab.STORAGE || record.tab == WalletRecordTab.MATERIAL_DEDUCTION) {
        DetailLine("\u8d35\u91d1\u5c5e\u7c7b\u578b\uff1a", record.metalTypeName)
        DetailLine("\u91d1\u91cd\uff1a", "${record.weight}g")
        return
    }
    val amount = if (record.tab == WalletRecordTab.TRANSACTION) {
        // Removes one leading "+" and then one leading "-", so "+-5" and "-5" both become "5";
        // other tabs keep their text and have signs trimmed later by walletRecordMoneyText.
        record.amount.removePrefix("+").removePrefix("-").trim()
    } else {
        record.amount
    }
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(AppSpacing.small),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The badge appears only when there is a status message; its colors come from the numeric
        // status, not from the message text.
        if (record.statusMessage.isNotBlank()) {
            val colors = walletRecordStatusColors(record.status)
            Text(
                text = record.statusMessage,
                modifier = Modifier
                    .clip(AppShapes.tag)
                    .background(colors.second)
                    .padding(horizontal = AppSpacing.compact, vertical = AppSpacing.micro),
                color = colors.first,
                fontWeight = FontWeight.Bold,
                style = RecordsBadgeStyle
            )
        }
        // RECHARGE never shows this line, and blank, "0" and "0.00" are hidden, while "0.0" would
        // still be shown.
        if (
            record.tab != WalletRecordTab.RECHARGE &&
            amount.isNotBlank() &&
            amount != "0" &&
            amount != "0.00"
        ) {
            // weight with fill = false lets the text shrink into the space left after the badge
            // and ellipsize to one line rather than push the badge off.
            Text(
                text = buildString {
                    if (record.realTimePrice.isNotBlank()) {
                        append("\u91d1\u4ef7\uff1a\u00a5${record.realTimePrice}/g  ")
                    }
                    append("\u91d1\u989d\uff1a${walletRecordMoneyText(amount)}")
                },
                modifier = Modifier.weight(1f, fill = false),
                color = RecordsGray,
                style = RecordsInfoStyle,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
        }
    }
}

/**
 * Returns text color first and background second: 1 is success, any negative value is failure, and
 * all other values (0, 2, and so on) fall to pending.
 */
private fun walletRecordStatusColors(status: Int): Pair<Color, Color> =
    when {
        status == 1 -> RecordsSuccess to RecordsSuccessBg
        status < 0 -> RecordsRed to RecordsFailureBg
        else -> RecordsPending to RecordsPendingBg
    }

@Composable
private fun DetailLine(label: String, value: String) {
    Row(
        modifier = Modifier.padding(bottom = AppSpacing.tiny),
        verticalAlignment = Alignment.Top
    ) {
        Text(
            text = label,
            color = RecordsGray,
            style = AppTypography.hint
        )
        Text(
            text = value,
            color = RecordsText,
            fontWeight = FontWeight.Medium,
            style = AppTypography.hint
        )
    }
}

/**
 * Strips every leading "+" and "-": "-12.50" becomes "12.50"; if nothing is left, as with "--",
 * the original text is returned, so "--" stays "--".
 */
private fun walletRecordMoneyText(amount: String): String =
    amount.trimStart('+', '-').ifBlank { amount }

fun recordAmountText(record: WalletActivityRecord): String {
    val rawAmount = when (record.tab) {
        WalletRecordTab.TRANSACTION -> record.amount
        WalletRecordTab.WITHDRAW -> record.amount.trim().removePrefix("+").removePrefix("-")
            .let { if (it.isBlank()) "" else "-$it" }
        // For example, a blank amount gives "--", which walletRecordMoneyText trims to empty and
        // then restores to "--" through ifBlank.
        WalletRecordTab.RECHARGE -> record.amount.trim().let {
            when {
                it.isBlank() -> "--"
                record.isRequestedRechargeAmount || record.status != 1 -> it
                else -> "+$it"
            }
        }
        // An exact "0.00" amount gives an empty string, which walletRecordMoneyText returns
        // unchanged because it is already blank.
        WalletRecordTab.BUY_MATERIAL -> if (record.amount == "0.00") "" else "-${record.amount}"
        WalletRecordTab.SELL_MATERIAL -> if (record.amount == "0.00") "" else "+${record.amount}"
        // For example, a weight of 3.2 gives "+3.2g", which is returned as is below.
        WalletRecordTab.STORAGE -> "+${record.weight}g"
        WalletRecordTab.MATERIAL_DEDUCTION -> "-${record.weight}g"
    }
    // Weight-based tabs keep their gram text; all others are formatted as money
    return when (record.tab) {
        WalletRecordTab.STORAGE, WalletRecordTab.MATERIAL_DEDUCTION -> rawAmount
        else -> walletRecordMoneyText(rawAmount)
    }
}

/**
 * STORAGE and MATERIAL_DEDUCTION records always get an empty remark.
 */
private fun walletRecordRemark(record: WalletActivityRecord) = if (record.tab == WalletRecordTab.STORAGE || record.tab == WalletRecordTab.MATERIAL_DEDUCTION) {
    ""
} else {
    // The fail message is added only for WITHDRAW records with status -1; blank parts are dropped
    // and duplicates removed, so a remark equal to the fail message appears once, and two
    // different parts are joined with a full-width semicolon.
    listOf(record.remark, record.failMessage.takeIf { record.tab == WalletRecordTab.WITHDRAW && record.status == -1 }.orEmpty())
        .map(String::trim)
        .filter(String::isNotBlank)
        .distinct()
        .joinToString("；")
}

@Composable
private fun WithdrawDetailDialog(record: WalletActivityRecord, onDismiss: () -> Unit, onShowProof: (String) -> Unit) = AppDialog(
    onDismissRequest = onDismiss,
    content = {

        Column(
            modifier = Modifier
                .verticalScroll(rememberScrollState())
        ) {

            // The amount, time, transfer vouchers and remark come from WithdrawDetailDialogContent;
            // a voucher tap opens the proof viewer.
            WithdrawDetailDialogContent(
                record = record,
                onClose = onDismiss,
                onImageClick = onShowProof
            )

            // This checks the same status as the remark helper but not the tab, and the text
            // is cut to two lines with an ellipsis.
            if (record.status == -1 && record.failMessage.isNotBlank()) {
                Text(
                    text = "失败原因：${record.failMessage}",
                    color = RecordsRed,
                    fontSize = 13.sp,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    textAlign = TextAlign.End,
                    modifier = Modifier.fillMaxWidth().padding(top = 10.dp)
                )
            }
        }
    }
)

/**
 * Closing and image taps are only reported to the caller; dismissing the dialog or opening a
 * preview is left to the caller.
 */
@Composable
fun WithdrawDetailDialogContent(record: WalletActivityRecord, onClose: () -> Unit, onImageClick: (String) -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(AppShapes.card)
            .background(AppColors.surface)
    ) {
        // Vertical padding is zero, so the 56dp minimum height sets the bar's height and both
        // texts centre within it.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 56.dp)
                .padding(horizontal = AppSpacing.large, vertical = 0.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text("提现详情", style = AppTypography.sectionTitle, fontWeight = FontWeight.Bold, color = RecordsText)
            // Only the glyph itself is the tap target, not the whole bar.
            Text("×", style = AppTypography.largeSymbol, color = RecordsHint, modifier = Modifier.noRippleClickable(onClose))
        }
        // A full-width box one divider-thickness tall serves as the horizontal rule under the
        // title.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(AppBorders.divider)
                .background(AppColors.divider)
        )
        Column(modifier = Modifier.fillMaxWidth().padding(AppSpacing.large)) {
            // The amount is joined to the yen sign as text and is shown without a blank check,
            // unlike the lines below.
            DialogLine("提现金额：", "¥" + record.amount)
            // isNotBlank also hides a time made only of whitespace.
            if (record.createTime.isNotBlank()) DialogLine("提现时间：", record.createTime)
            if (record.transferImages.isNotEmpty()) {
                Text("转账凭证：", style = AppTypography.body, color = RecordsGray)
                Spacer(Modifier.height(AppSpacing.small))
                // Each thumbnail's click lambda is remembered, keyed on the callback and the URL.
                // Recomposition reuses the same instance until either key changes.
                Row(
                    horizontalArrangement = Arrangement.spacedBy(AppSpacing.small),
                    verticalAlignment = Alignment.Top
                ) {
                    // Show at most 3 vouchers; tapping one passes its URL to onImageClick.
                    record.transferImages.take(3).forEach { url ->
                        val onClick = remember(onImageClick, url) {
                            { onImageClick(url) }
                        }
                        // With five URLs, three 100dp tiles are drawn. Each is cropped to fill the
                        // square and clipped to the card shape before the border is drawn.
                        AsyncImage(
                            model = url,
                            contentDescription = "转账凭证",
                            modifier = Modifier
                                .size(100.dp)
                                .clip(AppShapes.card)
                                .border(AppBorders.standard, AppColors.border, AppShapes.card)
                                .noRippleClickable(onClick),
                            contentScale = ContentScale.Crop
                        )
                    }
                }
                // Spacing is added only when the voucher block was drawn, which separates it from
                // the remark.
                Spacer(Modifier.height(AppSpacing.medium))
            }
            // The remark comes last, so it sits under any vouchers.
            if (record.remark.isNotBlank()) DialogLine("备注：", record.remark)
        }
    }
}

@Composable
private fun DialogLine(label: String, value: String) {
    Row(modifier = Modifier.fillMaxWidth().padding(bottom = AppSpacing.medium), verticalAlignment = Alignment.Top) {
        // The fixed 80.dp label width keeps values aligned in a column across stacked rows.
        Text(label, modifier = Modifier.width(80.dp), style = AppTypography.body, color = RecordsGray)
        Text(value, modifier = Modifier.weight(1f), style = AppTypography.body, color = RecordsText)
    }
}

// Loads the next page once the user has scrolled to within three items of the end
// and no load is already running or has failed.
fun shouldAutoLoadWalletRecords(
    lastVisibleItemIndex: Int,
    totalItemsCount: Int,
    itemCount: Int,
    userHasScrolled: Boolean,
    hasMore: Boolean,
    loading: Boolean,
    refreshing: Boolean,
    loadingMore: Boolean,
    hasLoadMoreError: Boolean,
): Boolean {
    // With totalItemsCount 20, a last visible index of 17 triggers a load but 16 does not; an
    // empty list or a pending load error never triggers one.
    return itemCount > 0 && userHasScrolled && hasMore && !loading && !refreshing && !loadingMore &&
        !hasLoadMoreError && lastVisibleItemIndex >= totalItemsCount - 3
}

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
    val result = saver.saveImageFromUrl(imageUrl)
    // On success this is a fixed message. On failure it is the saver's message.
    snackbarText.value = if (result.successful) "图片已保存到系统相册" else result.message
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
    if (!savingState.value) {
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
    // The top bar keeps the scaffold's own back arrow and no actions. The content insets are zero,
    // and content width is capped at 390dp.
    AppPageScaffold(
        title = "出入库明细",
        pagePath = "stock_records",
        onBack = onBack,
        modifier = Modifier.testTag("stock_records_screen"),
        containerColor = StockRecordsPageBg,
        colors = AppTopBarDefaults.colors(
            containerColor = StockRecordsCardBg,
            titleColor = StockRecordsText,
            navigationIconColor = Color(0xFF1F2321),
        ),
        topBarLayout = AppTopBarDefaults.standard44(
            AppTypography.pageTitle.fontSize,
            AppTypography.pageTitle.lineHeight,
            FontWeight.Bold,
            navigationIconSize = 24.dp,
        ),
        contentWindowInsets = WindowInsets(0, 0, 0, 0),
        maxContentWidth = 390.dp,
        systemBars = AppPageSystemBars(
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
            StockRecordsPullContent(
                state = state,
                listState = listState,
                onLoadMore = onLoadMore,
                onRetry = onRetry,
            )
        }
    }
}

// Small pill showing the metal type with a coloured dot in front of it.
@Composable
private fun StockRecordMetalTag(metalTypeName: String) {
    // The lookup trims the name, so a name with stray spaces still gets its own palette, while the
    // label below shows the name untrimmed.
    val colors = stockRecordMetalTagColors(metalTypeName)
    Row(
        modifier = Modifier
            .clip(AppShapes.tag)
            .background(colors.background)
            .padding(horizontal = AppSpacing.small, vertical = AppSpacing.tiny),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            modifier = Modifier
                .size(6.dp)
                .clip(AppShapes.circle)
                .background(colors.dot)
        )
        // Keeps a tiny gap between the 6 dp dot and the label.
        Spacer(modifier = Modifier.width(AppSpacing.tiny))
        // A blank or whitespace-only name gets the fallback label and, since trimming leaves an
        // empty string, the gold palette.
        Text(
            text = metalTypeName.ifBlank { "未知贵金属" },
            style = AppTypography.assistLabel,
            color = colors.foreground,
            fontWeight = FontWeight.Medium,
            maxLines = 1
        )
    }
}

// Silver and platinum get their own palettes; anything else uses the gold one.
private fun stockRecordMetalTagColors(metalTypeName: String): StockMetalTagColors = when (metalTypeName.trim()) {
    "白银" -> StockMetalTagColors(
        foreground = StockRecordsSilverTagText,
        background = StockRecordsSilverTagBg,
        dot = StockRecordsSilverTagDot
    )

    "铂金" -> StockMetalTagColors(
        foreground = StockRecordsPlatinumTagText,
        background = StockRecordsPlatinumTagBg,
        dot = StockRecordsPlatinumTagDot
    )

    else -> StockMetalTagColors(
        foreground = StockRecordsGoldTagText,
        background = StockRecordsGoldTagBg,
        dot = StockRecordsGold
    )
}

/**
 * Only codes 1 and 6 get their own colours; every other code, 0 included, falls back to the gold
 * tag palette.
 */
private fun stockStorageStatusColors(status: Int): StockStatusColors = when (status) {
    1 -> StockStatusColors(
        foreground = StockRecordsIncrease,
        background = StockRecordsConfirmedBg
    )

    6 -> StockStatusColors(
        foreground = StockRecordsDecrease,
        background = Color(0xFFFFF1F0)
    )

    else -> StockStatusColors(
        foreground = StockRecordsGoldTagText,
        background = StockRecordsGoldTagBg
    )
}

/**
 * Codes outside 0, 1 and 6 get the fallback label, just as they get the fallback colours.
 */
fun stockStorageStatusText(status: Int): String = when (status) {
    0 -> "待审核"
    1 -> "已确认"
    6 -> "已驳回"
    else -> "未知状态"
}


// Storage records are shown as an increase, all others as a decrease, in grams.
fun stockRecordAmountText(record: WalletActivityRecord): String {
    // One leading "+" is removed, then one "-", so "+5.2" and "-5.2" both become "5.2", while
    // "-+1" keeps its "+" because the removals run in that order.
    val clean = record.weight.trim()
        .removePrefix("+")
        .removePrefix("-")
    // A weight that is empty, or only a sign such as "+", shows "--" with no unit.
    if (clean.isBlank()) return "--"
    // For a weight of "5.2", a STORAGE record gives "+5.2g" and a record on any other tab gives
    // "-5.2g".
    val sign = if (record.tab == WalletRecordTab.STORAGE) "+" else "-"
    return "$sign${clean}g"
}

