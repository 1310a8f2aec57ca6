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

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsBottomHeight
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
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
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import coil3.compose.AsyncImage
import com.garderex.userapp.core.platform.WeChatWebpageShare
import com.garderex.userapp.core.share.AppShareContent
import com.garderex.userapp.core.ui.AppTabPager
import com.garderex.userapp.core.ui.CommonStatusContent
import com.garderex.userapp.core.ui.CommonStatusType
import com.garderex.userapp.core.ui.OfficialAccountBadge
import com.garderex.userapp.core.ui.TabPagerState
import com.garderex.userapp.core.ui.inferCommonStatusType
import com.garderex.userapp.core.ui.rememberTabPagerState
import com.garderex.userapp.core.ui.theme.AppBorders
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppElevation
import com.garderex.userapp.core.ui.theme.AppShapes
import com.garderex.userapp.core.ui.theme.AppSizes
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography
import com.garderex.userapp.core.util.formatFixed
import com.garderex.userapp.domain.model.HomeProduct
import com.garderex.userapp.domain.model.MerchantStoreInfo
import com.garderex.userapp.navigation.H5Routes
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.painterResource
import userapp.shared.generated.resources.Res
import userapp.shared.generated.resources.figma_home_search_vector
import userapp.shared.generated.resources.figma_mine_profile_header
import userapp.shared.generated.resources.figma_order_chevron_right_vector
import userapp.shared.generated.resources.figma_product_back_vector
import userapp.shared.generated.resources.merchant_store_message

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
    val uiState = viewModel.uiState.collectAsStateWithLifecycle()
    val outerListState = rememberLazyListState()
    // The start page follows the selected sort, so PRICE_DESC opens on page 3 of 4.
    val pagerState = rememberTabPagerState(initialPage = uiState.value.selectedSort.pageIndex()) { MerchantProductPages.size }
    // Mapping a constant list calls rememberLazyListState the same number of times in the same
    // order on every composition, so each page keeps its own scroll position.
    val productListStates = MerchantProductPages.map { rememberLazyListState() }
    val statusBarTop = WindowInsets.statusBars.getTop(LocalDensity.current)
    val clipboardManager = LocalClipboardManager.current
    val coroutineScope = rememberCoroutineScope()
    val headerHeight = remember { mutableStateOf(0) }
    val stickyHeight = remember { mutableStateOf(0) }
    val tipMessage = remember { mutableStateOf<String?>(null) }
    val shareSheetVisible = remember { mutableStateOf(false) }
    // These keys rebuild the derived state whenever the product count or any loading flag changes,
    // so the check runs against a current uiState.
    val currentPageScrolled by remember(pagerState, productListStates) {
        derivedStateOf { isNearEnd(productListStates, pagerState, uiState) }
    }
    // The header is dark while it still shows under the status bar, so the status bar icons turn
    // light until it scrolls away.
    val headerShown = remember(outerListState, statusBarTop) {
        derivedStateOf { outerListState.isAtTop(statusBarTop, headerHeight) }
    }
    HomeStatusBarEffect(darkBackground = headerShown.value)

    val storeScrollConnection = remember(outerListState, statusBarTop) {
        ProductScrollConnection(outerListState, statusBarTop, headerHeight)
    }
    LaunchedEffect(Unit) { viewModel.sendEvent(MerchantStoreEvent.Load) }
    // The effect restarts only when the flag flips, so LoadMore is sent once for each
    // false-to-true change, not on every scroll frame.
    LaunchedEffect(currentPageScrolled) {
        if (currentPageScrolled) viewModel.sendEvent(MerchantStoreEvent.LoadMore)
    }
    LaunchedEffect(viewModel) {
        viewModel.effect.collect { effect ->
            when (effect) {
                is MerchantStoreEffect.ShowToast -> tipMessage.value = effect.message
            }
        }
    }
    // Clears the tip again a moment after it was shown.
    LaunchedEffect(tipMessage.value) {
        if (tipMessage.value != null) {
            delay(2_000)
            tipMessage.value = null
        }
    }
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .background(StorePageBg),
    ) {
        MerchantStoreContent(
            state = outerListState,
            model = viewModel,
            clipboardManager = clipboardManager,
            scope = coroutineScope,
            collapsedHeightPx = statusBarTop,
            stickyHeightState = stickyHeight,
            storeState = uiState,
            headerHeightState = headerHeight,
            onSearch = onSearch,
            onCart = onBack,
            onCategoryClick = onMerchantChat,
            pagerState = pagerState,
            productScrollConnection = storeScrollConnection,
            productListStates = productListStates,
            onProductClick = onProductClick,
            tipMessageState = tipMessage,
            shareSheetVisibleState = shareSheetVisible,
            loadingOverlayShownState = headerShown,
            merchantId = merchantId,
        )
    }
}

/*
 * Builds the lazy-list sections of a merchant store screen (a header, a row of sort tabs and a
 * horizontal pager of product lists) plus a coroutine helper for sharing the store. Every section
 * reads the shared State<MerchantStoreState> when it runs, sends user actions to
 * MerchantStoreViewModel as events, and writes its measured pixel height into a MutableState owned
 * by the caller. Sort changes flow one way: a tab tap only moves the pager, and the pager's
 * page-selected callback is what sends SelectSort to the view model. Page index and sort are
 * linked through MerchantProductPages and pageIndex().
 */

// One pager page per sort; the last page also hosts the descending price order.

internal fun LazyListScope.merchantHeader(
    state: State<MerchantStoreState>,
    onBack: () -> Unit,
    onSearch: () -> Unit,
    onSendUiEvent: (Long, String, String) -> Unit,
    message: MutableState<String?>,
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

internal fun LazyListScope.merchantSortTabs(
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

internal fun LazyListScope.merchantProductPager(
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
            onSelectedPageChanged = onPageSelected,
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

/*
 * Renders a merchant store's products as a lazy column with exactly one body: a centred spinner, a
 * status panel, or product tiles two to a row followed by a footer. Flags on MerchantStoreState
 * choose the body, and the products argument supplies the tiles. A tap reports the tile's id
 * through onProductClick, and the retry action on an error goes through onRefresh. Every branch
 * ends with a spacer sized to the navigation bar inset.
 */

// Product list composable, which lays out loading, empty, product row and load-more states.
@Composable
private fun MerchantProductList(
    state: MerchantStoreState,
    products: List<HomeProduct>,
    listState: LazyListState,
    productAreaMinHeight: Dp,
    onRefresh: () -> Unit,
    onProductClick: (Long) -> Unit
) {
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        state = listState,
        contentPadding = PaddingValues(bottom = AppSpacing.section)
    ) {
        // The spinner shows only while loading with nothing loaded yet. A reload while products
        // exist falls through to the row branch, so the current list stays visible.
        if (state.isLoading && state.products.isEmpty()) {
            item(key = "loading") {
                Box(Modifier.fillMaxWidth().heightIn(min = productAreaMinHeight), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(Modifier.size(AppSizes.progress), color = AppColors.actionGold, strokeWidth = AppBorders.progress)
                }
            }
        } else if (state.products.isEmpty()) {
            item(key = "empty") {
                // With no error this shows the empty title and no action. With an error, the
                // status type is inferred from the error text, the title is dropped, and the
                // action button calls onRefresh.
                CommonStatusContent(
                    type = if (state.error == null) CommonStatusType.EMPTY else inferCommonStatusType("", state.error.orEmpty()),
                    title = "暂无商品".takeIf { state.error == null },
                    description = state.error,
                    onAction = if (state.error != null) onRefresh else null,
                    modifier = Modifier.fillMaxWidth().heightIn(min = productAreaMinHeight)
                )
            }
        } else {
            // Products are grouped in pairs, so five products become rows of 2, 2 and 1. Each
            // row's key joins its ids with "-", so ids 3 and 7 give "3-7".
            itemsIndexed(
                items = products.chunked(2),
                key = { _, row -> row.joinToString("-") { it.id.toString() } }
            ) { _, row ->
                Row(
                    modifier = Modifier.padding(horizontal = MerchantContentInset, vertical = 5.dp),
                    horizontalArrangement = Arrangement.spacedBy(AppSpacing.compact)
                ) {
                    // Each tile takes weight 1, so two tiles split the row equally. A product
                    // whose id is null does nothing when tapped.
                    row.forEach { product ->
                        Box(Modifier.weight(1f)) {
                            MerchantProductCard(product = product, onClick = { onProductClick(product.id) })
                        }
                    }
                    // On an odd final row the weighted spacer takes the empty slot, so the lone
                    // tile keeps half the width instead of stretching across the row.
                    if (row.size == 1) {
                        Spacer(Modifier.weight(1f))
                    }
                }
            }
            item(key = "load_more") {
                Box(Modifier.fillMaxWidth().heightIn(min = 42.dp), contentAlignment = Alignment.Center) {
                    // The footer keeps a 42dp minimum height in every case. It stays blank when it
                    // is neither loading more nor at the end.
                    if (state.isLoadingMore) {
                        CircularProgressIndicator(Modifier.size(AppSizes.progressButton), color = AppColors.actionGold, strokeWidth = AppBorders.progress)
                    } else if (!state.hasMore) {
                        Text(
                            text = "我是有底线的",
                            color = AppColors.textHint,
                            style = AppTypography.hint
                        )
                    }
                }
            }
        }
        // This item is added after every branch, so the last content can scroll clear of the
        // navigation bar.
        item(key = "navigation_bar_inset") {
            Spacer(Modifier.windowInsetsBottomHeight(WindowInsets.navigationBars))
        }
    }
}

/*
 * Draws a merchant store header as a stacked Box: a dark fill, then a cropped cover image at
 * partial alpha, then a black scrim, then a column holding the navigation bar, logo, name and
 * statistics. The four callbacks go unchanged to MerchantNavBar. A null info still renders: the
 * name falls back to a default label and the statistics lines are left out.
 */

/**
 * Alpha 0.58 black over the 0.72-alpha cover image darkens the picture so the white name and the
 * 0.85-alpha subtext drawn on it stand out.
 */

// Store header: dimmed cover image, navigation bar, logo, name and statistics.
@Suppress("LongMethod")
@Composable
private fun MerchantHeader(
    info: MerchantStoreInfo?,
    onBack: () -> Unit,
    onSearch: () -> Unit,
    onMerchantChat: () -> Unit,
    onShare: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The Column is the only child not using matchParentSize, so it alone sets the header's
    // height; the image and scrim then stretch to that size.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .background(Color(0xFF2B2117)),
    ) {
        // Crop fills the header's bounds whatever the image's aspect ratio, trimming the edges,
        // and alpha 0.72 lets the 0xFF2B2117 fill show through.
        Image(
            painter = painterResource(Res.drawable.figma_mine_profile_header),
            contentDescription = null,
            modifier = Modifier.matchParentSize(),
            contentScale = ContentScale.Crop,
            alpha = 0.72f,
        )
        // Box children draw in order, so this scrim must come after the image to cover it.
        Box(
            modifier = Modifier
                .matchParentSize()
                .background(StoreHeaderOverlay),
        )
        // statusBarsPadding moves the content below the status bar while the image and scrim still
        // reach the top edge.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .statusBarsPadding(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            MerchantNavBar(
                onBack = onBack,
                onSearch = onSearch,
                onMerchantChat = onMerchantChat,
                onShare = onShare,
            )
            Spacer(Modifier.height(AppSpacing.large))
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = AppSpacing.large),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                MerchantLogo(info)
                Spacer(Modifier.width(AppSpacing.medium))
                // weight(1f) gives this column only the width left after the logo and spacer, so a
                // long name is bounded here.
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(AppSpacing.compact),
                    horizontalAlignment = Alignment.Start,
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // ifBlank turns an empty or whitespace name into null so it gets the same
                        // fallback as a null info. weight(1f, fill = false) lets the name shrink
                        // and ellipsize to keep room for the badge without stretching past its
                        // text, so the badge stays right beside it.
                        Text(
                            text = info?.name?.ifBlank { null } ?: "店铺",
                            modifier = Modifier.weight(1f, fill = false),
                            color = Color.White,
                            fontWeight = FontWeight.Bold,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                            style = AppTypography.pageTitle,
                        )
                        OfficialAccountBadge(userId = info?.userId)
                    }
                    // Both lines are skipped when info or statistics is null. A rating of 4.8 with
                    // sales of 120 gives "4.8分  已售120"; a null rating shows the placeholder text
                    // instead.
                    info?.statistics?.let { st ->
                        Text(
                            text = (st.rating?.let { "${it}分" } ?: "暂无评价") + "  已售${st.sales}",
                            color = StoreHeaderSubText,
                            style = AppTypography.hint,
                        )
                        Text(
                            text = "粉丝 ${st.fans}  ·  笔记 ${st.notes}篇",
                            color = StoreHeaderSubText,
                            style = AppTypography.hint,
                        )
                    }
                }
            }
            Spacer(Modifier.height(MerchantContentInset))
        }
    }
}

/*
 * Draws a merchant store's top bar with a back icon at the start and a search icon and a chat icon
 * grouped at the end. Each icon runs the callback passed in for it. All three go through one
 * helper that wraps a drawable in a fixed 32 dp tap box and tints it white.
 */

@Composable
private fun MerchantNavBar(
    onBack: () -> Unit,
    onSearch: () -> Unit,
    onMerchantChat: () -> Unit,
    onShare: () -> Unit,
) {
    // With two children, SpaceBetween pins the back button to the start edge and the icon group to
    // the end edge of the 44 dp row.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(44.dp)
            .padding(horizontal = AppSpacing.medium),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        HeaderIconButton(
            resource = Res.drawable.figma_product_back_vector,
            contentDescription = "返回",
            onClick = onBack,
        )
        // Keeps search and chat together, spaced by AppSpacing.large. Top alignment is enough
        // because every button box is 32 dp tall whatever its icon size.
        Row(
            horizontalArrangement = Arrangement.spacedBy(AppSpacing.large),
            verticalAlignment = Alignment.Top,
        ) {
            // Its 22 dp icon is smaller than the 24 dp default but sits in the same 32 dp box.
            HeaderIconButton(
                resource = Res.drawable.figma_home_search_vector,
                contentDescription = "搜索商品",
                onClick = onSearch,
                iconSize = 22.dp,
            )
            HeaderIconButton(
                resource = Res.drawable.merchant_store_message,
                contentDescription = "联系商家",
                onClick = onMerchantChat,
                iconSize = AppSizes.iconMedium,
            )
        }
    }
}

@Composable
private fun HeaderIconButton(
    resource: DrawableResource,
    contentDescription: String,
    onClick: () -> Unit,
    iconSize: Dp = 24.dp,
) {
    // The box, not the image, takes the click, so every button has a 32 dp hit area whatever
    // iconSize is. The icon is centered in it.
    Box(
        modifier = Modifier.size(32.dp).noRippleClickable(onClick),
        contentAlignment = Alignment.Center,
    ) {
        Image(
            painter = painterResource(resource),
            contentDescription = contentDescription,
            modifier = Modifier.size(iconSize),
            colorFilter = ColorFilter.tint(Color.White),
        )
    }
}

/*
 * Draws two pieces of a merchant store header: a round 64 dp logo and a translucent pill-shaped
 * service badge. The logo shows a remote image through Coil when a URL is present, or otherwise a
 * lettered circle filled with the shared contact background. The badge lays out a small icon and a
 * label on one line. The private constants at the top keep the sizes and colours of both helpers
 * together.
 */

@Composable
private fun MerchantLogo(info: MerchantStoreInfo?) {
    // The negation covers the whole call, so a null info, a null URL or a blank URL all fall
    // through to the lettered circle.
    if (!info?.logoUrl.isNullOrBlank()) {
        AsyncImage(
            model = info?.logoUrl,
            contentDescription = info?.name,
            modifier = Modifier
                .size(64.dp)
                .shadow(AppElevation.medium, AppShapes.circle)
                .clip(AppShapes.circle),
            contentScale = ContentScale.Crop,
        )
    } else {
        // Without a logo, show the first character of the store name (or a fallback glyph).
        val initial = info?.name?.take(1)?.takeIf { it.isNotBlank() } ?: "店"
        // Shadow comes before clip so the shadow is drawn around the circle rather than being cut
        // away by the clip.
        Box(
            modifier = Modifier
                .size(64.dp)
                .shadow(AppElevation.medium, AppShapes.circle)
                .clip(AppShapes.circle)
                .background(StoreContactBackground),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = initial,
                style = AppTypography.keyData,
                fontWeight = FontWeight.Bold,
                color = AppColors.textGold,
            )
        }
    }
}

/**
 * The modifier has no default, so every caller must pass one, even if it is just Modifier.
 */
@Composable
private fun MerchantServiceBadge(
    icon: DrawableResource,
    text: String,
    modifier: Modifier,
) {
    // Clip comes before background so the translucent fill takes the rounded shape, and padding
    // comes last so it insets the content inside that fill.
    Row(
        modifier = modifier
            .height(MerchantServiceBadgeHeight)
            .clip(MerchantServiceBadgeShape)
            .background(Color.White.copy(alpha = 0.15f))
            .padding(horizontal = MerchantContentInset, vertical = 5.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The description is null because the label beside the icon carries the meaning.
        Image(painter = painterResource(icon), contentDescription = null, modifier = Modifier.size(14.dp))
        Spacer(Modifier.width(AppSpacing.tiny))
        // A weight with fill = false lets a long label shrink into the space the fixed icon and
        // spacer leave, while a short label keeps its natural width.
        Text(
            text = text,
            style = AppTypography.assistLabel.copy(fontSize = 14.sp),
            modifier = Modifier.weight(1f, fill = false),
            color = Color.White,
        )
    }
}

/*
 * Renders a sort bar for a merchant's product list that holds no state of its own. The caller
 * passes the current MerchantProductSort in and receives taps back through onSelect. Each tab
 * compares itself with that value to pick its colour and weight, so the highlight moves only once
 * the caller passes the new sort back in.
 */

// Draws the horizontal row of merchant product sort tabs and the divider beneath them.
// The price tab counts as selected for both price orders and shows an up and a down chevron.
@Composable
private fun MerchantProductSortTabs(
    sort: MerchantProductSort,
    onSelect: (MerchantProductSort) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The surface background is on the outer Column, so it spans both the tab row and the divider.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(AppColors.surface),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = AppSpacing.large),
            horizontalArrangement = Arrangement.spacedBy(AppSpacing.spacious),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The tab order and labels are fixed here. The price entry is keyed by PRICE_ASC, so
            // tapping price always reports PRICE_ASC; PRICE_DESC is never passed to onSelect by
            // this code and is only shown when the caller supplies it.
            listOf(
                MerchantProductSort.COMPREHENSIVE to "综合",
                MerchantProductSort.SALES to "销量",
                MerchantProductSort.NEWEST to "新品",
                MerchantProductSort.PRICE_ASC to "价格",
            ).forEach { (tab, label) ->
                val selected = when (tab) {
                    // For example, with sort = PRICE_DESC the price tab is still drawn bold in the
                    // primary colour, while the other three are hinted.
                    MerchantProductSort.PRICE_ASC -> sort == MerchantProductSort.PRICE_ASC || sort == MerchantProductSort.PRICE_DESC
                    else -> sort == tab
                }
                // Padding is applied after the click modifier, so the vertical padding is part of
                // the tappable area.
                Row(
                    Modifier
                        .noRippleClickable { onSelect(tab) }
                        .padding(vertical = AppSpacing.medium),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        text = label,
                        color = if (selected) AppColors.textPrimary else AppColors.textHint,
                        style = AppTypography.body,
                        fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
                    )
                    // Only the price tab gets the chevron pair; the other tabs show their label
                    // alone.
                    if (tab == MerchantProductSort.PRICE_ASC) {
                        Spacer(Modifier.width(AppSpacing.tiny))
                        Column {
                            // One drawable is drawn twice, rotated -90 and 90 degrees and stacked
                            // in a Column. Only the chevron that matches the exact price order is
                            // tinted primary, so PRICE_ASC lights the upper one and PRICE_DESC the
                            // lower one.
                            listOf(-90f to (sort == MerchantProductSort.PRICE_ASC), 90f to (sort == MerchantProductSort.PRICE_DESC))
                                .forEach { (rotation, active) ->
                                    Image(
                                        painter = painterResource(Res.drawable.figma_order_chevron_right_vector),
                                        contentDescription = null,
                                        modifier = Modifier.size(8.dp).rotate(rotation),
                                        colorFilter = ColorFilter.tint(if (active) AppColors.textPrimary else AppColors.textHint),
                                    )
                                }
                        }
                    }
                }
            }
        }
        // The divider sits outside the padded Row, so it runs the full width without the
        // horizontal inset.
        HorizontalDivider(thickness = AppBorders.divider, color = AppColors.borderStrong)
    }
}

internal fun merchantShareContent(info: MerchantStoreInfo, merchantId: Long): AppShareContent {
    val url = H5Routes.merchantStore(merchantId)
    return AppShareContent(
        info.name.ifBlank { "" },
        info.description.ifBlank { "来水贝搬运工看看这家店铺" },
        url,
        buildString {
            if (info.name.isNotBlank()) append(info.name)
            append("\n")
            append(url)
        },
        info.logoUrl,
    )
}

internal fun formatMerchantWeight(weight: Double): String {
    val safe = weight
    return if (safe == safe.toLong().toDouble()) safe.toLong().toString()
    else formatFixed(safe, 2).trimEnd('0').trimEnd('.')
}

internal fun formatMerchantSales(sales: Long): String =
    when {
        sales >= 10000 -> "${formatFixed(sales / 10000.0, 1).trimEnd('0').trimEnd('.')}万+"
        sales >= 1000 -> "${formatFixed(sales / 1000.0, 1).trimEnd('0').trimEnd('.')}千+"
        sales > 0 -> "$sales+"
        else -> "0"
    }

