/*
 * Home screen constants: a brand count limit, colors mostly aliased from AppColors, fixed layout
 * heights, and two composition locals.
 */
package com.garderex.userapp.feature.home

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsDraggedAsState
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Campaign
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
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
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import coil3.compose.AsyncImage
import com.garderex.userapp.core.image.rememberCachedUrlImage
import com.garderex.userapp.core.platform.AppLifecycle
import com.garderex.userapp.core.platform.AppLifecycleState
import com.garderex.userapp.core.ui.AppSnackbarHost
import com.garderex.userapp.core.ui.ZoomableImagePreviewDialog
import com.garderex.userapp.core.ui.theme.AppBorders
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppElevation
import com.garderex.userapp.core.ui.theme.AppShapes
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography
import com.garderex.userapp.domain.model.GoldBarProduct
import com.garderex.userapp.domain.model.HomeBanner
import com.garderex.userapp.domain.model.HomeMerchant
import com.garderex.userapp.domain.model.HomeProduct
import com.garderex.userapp.feature.web.EmbeddedWebScreen
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.painterResource
import userapp.shared.generated.resources.Res
import userapp.shared.generated.resources.figma_home_info_vector
import userapp.shared.generated.resources.figma_home_search_vector
import userapp.shared.generated.resources.figma_service_beimall
import userapp.shared.generated.resources.figma_service_extract
import userapp.shared.generated.resources.figma_service_membership
import userapp.shared.generated.resources.figma_service_recharge
import userapp.shared.generated.resources.figma_service_recycle
import userapp.shared.generated.resources.figma_tab_plus_vector
import userapp.shared.generated.resources.home_empty_heng
import userapp.shared.generated.resources.shop_go

private const val HOME_BRAND_LIMIT = 5

// ─── 配色 ───
private val PageBg          = AppColors.background

private val PriceRed        = AppColors.price

/**
 * The only color here set as a literal ARGB value instead of a theme alias.
 */
private val ProductPriceOrange = Color(0xFFF04834)

private val TextDark        = AppColors.textPrimary

private val TextGray        = AppColors.textSecondary

private val TextHint        = AppColors.textHint

private val Gold            = AppColors.actionGold

/**
 * Resolves to the same AppColors.price as PriceRed.
 */
private val GoldBarPriceRed = AppColors.price

private val SalesBrown      = AppColors.textGold

/**
 * Without a provider, readers get a default HomeUiConfig; a static local recomposes the whole
 * provided subtree when its value changes.
 */
internal val LocalHomeUiConfig = staticCompositionLocalOf { HomeUiConfig() }

internal val LocalHomeUiActions = staticCompositionLocalOf { HomeUiActions() }

private val HOME_SCROLL_ANCHOR_SLACK = 24.dp

private val HOME_SERVICE_CARD_MIN_HEIGHT = 114.dp

private val HOME_SUBCATEGORY_HEIGHT = 46.dp

private val HOME_PRODUCT_ROW_MIN_HEIGHT = 282.dp

private val HOME_PRODUCT_END_HEIGHT = 44.dp

private val HOME_PRODUCT_EMPTY_HEIGHT = 150.dp

/*
 * Renders the shop home page by turning the view model's state flow into a product list and
 * forwarding its one-off effects to snackbars and navigation callbacks. Configuration and top-bar
 * actions come from two composition locals rather than parameters. Scroll position, the loading
 * flags and a remembered trigger together decide when to request another page. Event sending to
 * the view model happens from effects and from user gestures.
 */

// Home screen: optional top bar, the pull-to-refresh product list and the
// snackbar host; loads on start, follows app lifecycle and pages more products
// as the list nears its end.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HomeScreen(
  viewModel: HomeViewModel,
  onOpenSearch: () -> Unit = {},
  onOpenMorePrice: () -> Unit = {},
  onOpenMenu: () -> Unit = {},
  onOpenFlashSale: () -> Unit = {},
  onOpenLive: () -> Unit = {},
  onOpenCustomFactory: () -> Unit = {},
  onOpenGroupBuy: () -> Unit = {},
  onProductDetail: (Long) -> Unit = {},
  onMerchantDetail: (Long) -> Unit = {},
  onOpenAllBrands: () -> Unit = {},
  onGoldBarDetail: (Long) -> Unit = {},
  onGoldBarCategoryList: () -> Unit = {},
  onRequireLogin: () -> Unit = {},
  onBannerClick: suspend (HomeBanner) -> Boolean = { false },
  showHomeTopBar: Boolean = true,
) {
  val config = LocalHomeUiConfig.current
  val actions = LocalHomeUiActions.current
  val contentMode = config.contentMode
  val loadOnStart = config.loadOnStart
  val uiState = viewModel.uiState.collectAsStateWithLifecycle()
  val state by uiState
  // Products are grouped into rows of two, so five products give rows of 2, 2 and 1. The grouping
  // is redone only when the products list changes.
  val productRows = remember(state.products) { state.products.chunked(2) }
  val snackbarHostState = remember { SnackbarHostState() }
  val listState = rememberLazyListState()
  val scope = rememberCoroutineScope()
  // Held across recompositions and handed to onContentModeTapped together with the list state when
  // the layout toggle is tapped.
  val pendingLoadMoreAfterModeSettled = remember { mutableStateOf<Job?>(null) }
  // The remember keys rebuild the derivation when the loading flags or product count change. It
  // turns true when the last visible index is within the final three items, e.g. 20 items and last
  // index 17 gives 17 >= 17.
  val shouldLoadMore by remember(listState, state.hasMoreProducts, state.isLoading, state.isRefreshing, state.isLoadingMore, state.products.size) {
    derivedStateOf {
      val layoutInfo = listState.layoutInfo
      val lastVisible = layoutInfo.visibleItemsInfo.lastOrNull()
      val lastIndex = lastVisible?.index ?: -1
      layoutInfo.totalItemsCount > 0 &&
        lastIndex >= layoutInfo.totalItemsCount - 3 &&
        state.products.isNotEmpty() &&
        state.hasMoreProducts &&
        !state.isLoading &&
        !state.isRefreshing &&
        !state.isLoadingMore
    }
  }
  // Load is sent before collection starts. The collector suspends on each snackbar, so later
  // effects wait until it is dismissed.
  LaunchedEffect(loadOnStart) {
    if (loadOnStart) viewModel.sendEvent(HomeEvent.Load)
    // When loadOnStart is false, effects are not collected here, so toasts and navigations from
    // the view model go unhandled by this screen.
    if (!loadOnStart) return@LaunchedEffect
    viewModel.effect.collect {
        eff ->
      when (eff) {
        is HomeEffect.ShowError -> snackbarHostState.showSnackbar(eff.message, duration = SnackbarDuration.Short)
        is HomeEffect.NavigateToProductDetail -> onProductDetail(eff.productId)
        is HomeEffect.NavigateToGoldBarDetail -> onGoldBarDetail(eff.productId)
        HomeEffect.RequireLogin -> onRequireLogin()
      }
    }
  }
  LaunchedEffect(loadOnStart) {
    if (!loadOnStart) return@LaunchedEffect
    // Each FOREGROUND emission sends a Refresh, for as long as the screen stays composed.
    AppLifecycle.state.collect { ls ->
      if (ls == AppLifecycleState.FOREGROUND) viewModel.sendEvent(HomeEvent.Refresh)
    }
  }
  // Keyed on the boolean, this runs only when shouldLoadMore changes. So one LoadMore is sent per
  // false-to-true change, and none while it stays true.
  LaunchedEffect(shouldLoadMore) {
    if (!shouldLoadMore) return@LaunchedEffect
    viewModel.sendEvent(HomeEvent.LoadMore)
  }
  // Remembering the lambda keeps its identity stable between recompositions unless one of the keys
  // changes.
  val toggleProductLayout =
    remember(contentMode, scope, listState, uiState) {
      { onOverviewSelected(contentMode, scope, pendingLoadMoreAfterModeSettled, listState, uiState) }
    }

  Box(Modifier.fillMaxSize().background(PageBg), contentAlignment = Alignment.TopStart) {
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
      if (showHomeTopBar) {
        HomeTopNavBarContent(activeTab = HomeTopTab.SHOP, activeHome = config.activeHome, onOpenMenu = onOpenMenu, onOpenHome = actions.onOpenHome, onOpenShop = {}, onOpenFlashSale = onOpenFlashSale, onOpenLive = onOpenLive, onOpenCustomFactory = onOpenCustomFactory, onOpenGroupBuy = onOpenGroupBuy, showGroupBuy = false, onOpenSearch = onOpenSearch, onOpenCart = actions.onOpenCart)
      }
      val onRefreshClick: () -> Unit = { viewModel.sendEvent(HomeEvent.Refresh) }
      // The indicator follows state.isRefreshing, so it stays visible until the view model clears
      // that flag.
      PullToRefreshBox(isRefreshing = state.isRefreshing, onRefresh = onRefreshClick, modifier = Modifier.fillMaxSize()) {
        BoxWithConstraints(Modifier.fillMaxSize()) {
          homeScreenBody(listState, onBannerClick, onOpenMorePrice, onOpenAllBrands, onGoldBarDetail, onGoldBarCategoryList, onProductDetail, onMerchantDetail, contentMode, uiState, viewModel, actions, toggleProductLayout, productRows)
        }
      }
    }
    // Placed after the Column inside the Box, the snackbar overlays the content at the bottom
    // centre.
    AppSnackbarHost(snackbarHostState, Modifier.align(Alignment.BottomCenter))
  }
}

/*
 * Drives the home screen's lazy list and its scroll-to-top when overview mode is picked.
 * homeListContent hosts a LazyColumn whose content lambda is remembered against all of its inputs
 * and hands item building to buildHomeList. onOverviewSelected keeps one scroll job in a shared
 * MutableState<Job?>. It reads that job through currentJob, cancels it, and stores the newly
 * launched job through setCurrentJob.
 */

/**
 * Yields the stored scroll job, or null when none has been stored yet.
 */
private fun currentJob(state: MutableState<Job?>): Job? {
    return state.value
}

// In overview mode, any running scroll job is cancelled and a new one is started.
private fun onOverviewSelected(
    mode: HomeContentMode,
    scope: CoroutineScope,
    scrollToTopJob: MutableState<Job?>,
    listState: LazyListState,
    serviceCardOffset: State<HomeState>
) {
    // Any other mode returns at once, leaving a running job untouched and launching nothing.
    if (mode != HomeContentMode.OVERVIEW) {
        return
    }
    // Cancelling first keeps two scrolls from driving listState at once, and the safe call skips
    // this when no job exists.
    currentJob(scrollToTopJob)?.cancel()
    // Storing the new job lets the next overview selection cancel it.
    assignJob(
        holder = scrollToTopJob,
        job = scope.launch { scrollServiceCardToTop(listState = listState, homeState = serviceCardOffset) }
    )
}

@Composable
private fun BoxWithConstraintsScope.homeScreenBody(
    listState: LazyListState,
    function: suspend (HomeBanner) -> Boolean,
    function1: () -> Unit,
    function2: () -> Unit,
    function3: (Long) -> Unit,
    function4: () -> Unit,
    function5: (Long) -> Unit,
    function6: (Long) -> Unit,
    mode: HomeContentMode,
    state1: State<HomeState>,
    model: HomeViewModel,
    actions: HomeUiActions,
    function7: () -> Unit,
    items: List<List<HomeProduct>>
) {
    // Reading maxHeight here makes it a remember key, so a change in available height rebuilds the
    // list content.
    val maxHeight = this.maxHeight
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        state = listState,
        contentPadding = PaddingValues(bottom = AppSpacing.medium),
        // The list content is rebuilt only when one of its inputs changes.
        content = remember<LazyListScope.() -> Unit>(
            mode,
            state1,
            function,
            function1,
            function2,
            model,
            function3,
            function4,
            actions,
            function7,
            items,
            function5,
            function6,
            maxHeight
        ) {
            {
                // The trailing this passes the LazyListScope that buildHomeList adds items to.
                HomeListContent(
                    mode,
                    items,
                    maxHeight,
                    state1,
                    function,
                    function1,
                    function2,
                    model,
                    function3,
                    function4,
                    actions,
                    function7,
                    function5,
                    function6,
                )
            }
        }
    )
}

/*
 * Builds the home screen's lazy-list rows from a HomeState held in a Compose State, and passes
 * user actions back out. Each row reads state.value during composition, so it recomposes when the
 * held HomeState changes. Some actions go straight to the caller's callbacks. Others become
 * HomeEvent objects sent to HomeViewModel through sendEvent. Lambdas that capture the view model
 * are wrapped in remember, so the same instances are reused across recompositions until their keys
 * change.
 */

// Lazy list item builders of the home screen: the banner carousel, the gold price
// card, the brand panel, the gold bar panel and the sub-category row.
@Composable
internal fun LazyItemScope.BannerItem(
    state: State<HomeState>,
    onBannerClick: suspend (HomeBanner) -> Boolean,
) {
    // The full-width surface background sits behind the carousel, while the carousel's own
    // horizontal padding insets the slides from the edges.
    Box(
        modifier = Modifier.fillMaxWidth().background(AppColors.surface),
        contentAlignment = Alignment.TopStart,
    ) {
        BannerCarousel(
            state.value.banners,
            onBannerClick,
            Modifier.padding(horizontal = AppSpacing.small),
        )
    }
}

@Composable
internal fun LazyItemScope.GoldPriceItem(
    state: State<HomeState>,
    onGoldPriceClick: () -> Unit,
) {
    // Reading state.value once means all four price fields come from the same HomeState snapshot.
    val home = state.value
    GoldPriceCard(
        home.priceUpdateTime,
        home.goldPriceYuan,
        home.platinumPriceYuan,
        home.silverPriceYuan,
        onGoldPriceClick
    )
}

@Composable
internal fun LazyItemScope.BrandItem(
    state: State<HomeState>,
    onBrandClick: () -> Unit,
) {
    Box(
        modifier = Modifier.padding(horizontal = AppSpacing.small),
        contentAlignment = Alignment.TopStart,
    ) {
        BrandPanel(state.value.brands, onBrandClick)
    }
}

// Category selection and cart actions go to the view model; the two handlers
// passed in are handed on to the panel unchanged.
@Composable
internal fun LazyItemScope.GoldBarPanelItem(
    vm: HomeViewModel,
    onGoldBarFilter: (Long) -> Unit,
    onGoldBarMore: () -> Unit,
    state: State<HomeState>,
) {
    Box(
        modifier = Modifier.padding(horizontal = AppSpacing.small),
        contentAlignment = Alignment.TopStart,
    ) {
        GoldBarPanel(
            state.value,
            remember(vm) { { categoryId: Long -> vm.sendEvent(HomeEvent.SelectGoldBarCategory(categoryId)) } },
            onGoldBarFilter,
            remember(vm) { { product: GoldBarProduct -> vm.sendEvent(HomeEvent.AddGoldBarToCart(product)) } },
            remember(vm) { { product: GoldBarProduct -> vm.isGoldBarCartDisabled(product) } },
            remember(vm) { { product: GoldBarProduct -> vm.goldBarEstimateYuan(product) } },
            onGoldBarMore,
        )
    }
}

@Composable
internal fun LazyItemScope.SubCategoryItem(
    state: State<HomeState>,
    vm: HomeViewModel,
    onGold: () -> Unit,
) {
    val home = state.value
    SubCategoryRow(
        home,
        remember(vm, onGold) { {
            vm.sendEvent(HomeEvent.SelectAllSubCategories)
            onGold()
        } },
        remember(vm, onGold) { { categoryId: Long ->
            vm.sendEvent(HomeEvent.SelectSubCategory(categoryId))
            onGold()
        } },
    )
}

/*
 * Computes how much blank space the home screen must add below its content, and provides a top
 * navigation bar that reads home state and shared actions from composition locals. The filler
 * height subtracts an estimate of the service card, subcategory strip and product grid from the
 * available height. HomeTopNavBar combines the caller's callbacks with values from those locals
 * and hands everything to HomeTopNavBarContent.
 */

// Height left over below the estimated content so the product area can still scroll to its anchor.
// Products are laid out two per row.
fun homeProductAreaFillerHeight(
    minHeight: Dp,
    productCount: Int,
    hasSubCategories: Boolean,
    showEmpty: Boolean,
): Dp {
    // Rounds up for a half-filled last row: 5 products give (5+1)/2 = 3 rows, and negative counts
    // count as 0 rows.
    val rowCount = (productCount.coerceAtLeast(0) + 1) / 2
    val productHeight = when {
        // For 3 rows this is 282*3 + AppSpacing.small*3 + 44 dp.
        rowCount > 0 -> HOME_PRODUCT_ROW_MIN_HEIGHT * rowCount.toFloat() + AppSpacing.small * rowCount.toFloat() + HOME_PRODUCT_END_HEIGHT
        // The empty-state height counts only when there are no product rows.
        showEmpty -> HOME_PRODUCT_EMPTY_HEIGHT
        else -> 0.dp
    }
    val fixedHeight = HOME_SERVICE_CARD_MIN_HEIGHT +
        AppSpacing.small +
        (if (hasSubCategories) HOME_SUBCATEGORY_HEIGHT else 0.dp) +
        productHeight +
        AppSpacing.medium
    // With minHeight 800dp and fixedHeight 600dp the filler is 800+24-600 = 224dp; taller content
    // clamps to 0.
    return (minHeight + HOME_SCROLL_ANCHOR_SLACK - fixedHeight).coerceAtLeast(0.dp)
}

@Composable
fun HomeTopNavBar(
    activeTab: HomeTopTab,
    onOpenMenu: () -> Unit,
    onOpenShop: () -> Unit = {},
    onOpenFlashSale: () -> Unit = {},
    onOpenLive: () -> Unit = {},
    onOpenCustomFactory: () -> Unit = {},
    onOpenGroupBuy: () -> Unit = {},
    showGroupBuy: Boolean = false,
    cartBadgeCount: Int = 0,
    searchBottomSpacing: Dp = AppSpacing.medium,
) {
    val uiConfig = LocalHomeUiConfig.current
    val uiActions = LocalHomeUiActions.current

    // activeHome and the home, search and cart actions come from the locals; everything else comes
    // from the parameters.
    HomeTopNavBarContent(
        activeTab = activeTab,
        activeHome = uiConfig.activeHome,
        onOpenMenu = onOpenMenu,
        onOpenHome = uiActions.onOpenHome,
        onOpenShop = onOpenShop,
        onOpenFlashSale = onOpenFlashSale,
        onOpenLive = onOpenLive,
        onOpenCustomFactory = onOpenCustomFactory,
        onOpenGroupBuy = onOpenGroupBuy,
        showGroupBuy = showGroupBuy,
        onOpenSearch = uiActions.onOpenSearch,
        onOpenCart = uiActions.onOpenCart,
        cartBadgeCount = cartBadgeCount,
        searchBottomSpacing = searchBottomSpacing,
    )
}

/*
 * Builds two parts of the home screen header: a tab label whose gold underline marks the selected
 * tab, and a pill-shaped search bar that only reports taps. Both take their colours, shapes,
 * spacing and type from the shared theme objects and hold no state. The caller decides which tab
 * is active and what each click does.
 */

/**
 * Short names for theme colours used by both composables below.
 */

/**
 * Draws one top tab from the active flag it is given, so changing the selection means the caller
 * recomposes it with new flags.
 */
@Composable
internal fun HomeTopTabItem(text: String, active: Boolean, testTag: String, onClick: () -> Unit) {
    Column(
        modifier = Modifier.testTag(testTag).semantics {
            // Reports the active flag to accessibility services and UI tests as the selected
            // state, matching the bold label and the gold bar.
            selected = active
        }.noRippleClickable(onClick),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Only the font weight depends on active; the 1 dp offset moves the drawn text down
        // without changing the space the layout gives it.
        Text(
            text = text,
            color = TextDark,
            style = AppTypography.sectionTitle,
            fontWeight = if (active) FontWeight.Bold else FontWeight.Normal,
            lineHeight = AppTypography.proportionalLineHeight,
            modifier = Modifier.offset(y = 1.dp),
        )
        // The spacer and the 16 by 3 dp bar are always laid out, so active and inactive tabs have
        // the same height.
        Spacer(Modifier.height(AppSpacing.micro))
        // Underline indicator, visible only for the active tab
        Box(
            Modifier
                .width(16.dp)
                .height(3.dp)
                .clip(AppShapes.tag)
                .background(if (active) Gold else Color.Transparent),
        )
    }
}

@Composable
internal fun SearchBar(onClick: () -> Unit) {
    // Modifier order matters here. The outer padding comes before clip and background, so the pill
    // is inset by AppSpacing.large. Clickable comes after the clip, so the touch area follows the
    // pill. The last padding insets the icon and hint inside it. heightIn sets only a 26 dp
    // minimum.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = AppSpacing.large)
            .offset(y = 2.dp)
            .heightIn(min = 26.dp)
            .clip(AppShapes.pill)
            .background(AppColors.surface)
            .border(AppBorders.standard, AppColors.outline, AppShapes.pill)
            .clickable(onClick = onClick)
            .padding(horizontal = AppSpacing.medium),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon is decorative, so contentDescription is null and screen readers skip it.
        Image(
            painter = painterResource(Res.drawable.figma_home_search_vector),
            contentDescription = null,
            modifier = Modifier.size(12.dp),
        )
        Spacer(Modifier.width(AppSpacing.compact))
        // Fixed placeholder text: the bar has no text field, so nothing can be typed here.
        Text("请输入黄金名称", color = TextHint, style = AppTypography.hint)
    }
}

/*
 * Renders a tappable home-screen card for precious-metal prices from strings the caller has
 * already formatted, so nothing here parses or rounds numbers. The card has a header label with an
 * info icon. Below it, the gold price is shown large beside its unit, with an optional update-time
 * line underneath. A thin vertical divider separates this from a fixed-width strip of three
 * PriceColumn entries. A tap anywhere on the card calls onMore.
 */

/**
 * The gold string is used twice, as the large figure and as the first entry of the three-column
 * strip, so both always show the same value.
 */
@Composable
private fun GoldPriceCard(
    updateTime: String,
    gold: String,
    platinum: String,
    silver: String,
    onMore: () -> Unit
) {
    // The modifier order matters: the shadow sits outside the surface background, and
    // noRippleClickable comes before the padding, so the padded area also responds to taps.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .shadow(
                elevation = AppElevation.raised,
                ambientColor = Color.Black.copy(alpha = 0.02f),
                spotColor = Color.Black.copy(alpha = 0.02f)
            )
            .background(AppColors.surface)
            .noRippleClickable(onClick = onMore)
            .padding(AppSpacing.large),
        verticalArrangement = Arrangement.spacedBy(AppSpacing.small)
    ) {
        // Header row with a muted label and a 14dp info icon, kept vertically centred against each
        // other.
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = "实时金价",
                color = TextHint,
                style = AppTypography.body,
                fontWeight = FontWeight.Medium
            )
            Spacer(modifier = Modifier.width(AppSpacing.tiny))
            // The contentDescription gives screen readers a label for the icon. The icon has no
            // click handler of its own, so tapping it triggers the card-wide onMore.
            Image(
                painter = painterResource(Res.drawable.figma_home_info_vector),
                contentDescription = "查看金价说明",
                modifier = Modifier.size(14.dp)
            )
        }

        // The width is split by weight: the 200dp strip and the divider are measured first, and
        // the price column takes whatever width remains.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(AppSpacing.small),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(AppSpacing.tiny)
            ) {
                Row(
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top
                ) {
                    // weight(1f, fill = false) limits the price to the space left beside the unit
                    // without stretching it. With maxLines = 1, a long price is clipped while the
                    // unit label stays visible. Both texts align by baseline, so they share a text
                    // baseline despite different type sizes, regardless of the Row's Top
                    // alignment.
                    Text(
                        text = gold,
                        modifier = Modifier.weight(1f, fill = false).alignByBaseline(),
                        style = AppTypography.keyData,
                        color = PriceRed,
                        fontWeight = FontWeight.Bold,
                        lineHeight = AppTypography.keyData.lineHeight,
                        maxLines = 1
                    )
                    Spacer(modifier = Modifier.width(AppSpacing.tiny))
                    Text(
                        text = "元/克",
                        style = AppTypography.hint,
                        modifier = Modifier.alignByBaseline(),
                        color = TextGray,
                        lineHeight = AppTypography.hint.lineHeight,
                        maxLines = 1
                    )
                }
                // When updateTime is empty, the line is skipped entirely rather than showing a
                // bare prefix, and the column becomes shorter.
                if (updateTime.isNotEmpty()) {
                    Text(
                        text = "更新 $updateTime",
                        color = TextHint,
                        style = AppTypography.assistLabel,
                        lineHeight = AppTypography.assistLabel.lineHeight
                    )
                }
            }

            // Vertical divider between the headline price and the per-metal prices
            Box(
                modifier = Modifier
                    .width(AppBorders.divider)
                    .height(36.dp)
                    .background(AppColors.divider)
            )

            // With a fixed 200dp width and SpaceBetween, the three columns sit at the left edge,
            // the centre and the right edge, whatever their content width.
            Row(
                modifier = Modifier.width(200.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The entries appear in a fixed order: gold, then platinum, then silver.
                PriceColumn(price = gold, label = "黄金")
                PriceColumn(price = platinum, label = "铂金")
                PriceColumn(price = silver, label = "白银")
            }
        }
    }
}

/*
 * Lays out a price column as three centred lines in a 60dp-wide column: a gray medium-weight
 * label, the price in bold dark text, and the fixed unit 元/克 in hint colour. The price comes in as
 * an already formatted String, so no number formatting happens here. Colours are read once from
 * AppColors into file-level aliases so every Text shares the same palette. Each Text is limited to
 * one line, so long values are cut off rather than making the column taller.
 */

// ═══════════════════════════════════════════════════════════════════
// Start：金价折线图点位数据与布局参数定义
// ═══════════════════════════════════════════════════════════════════
private data class ChartPoint(val x: Float, val y: Float)

/**
 * LightGreen and MediumGreen are public, unlike the other aliases, so other code can reference
 * these gradient colours directly.
 */
val LightGreen = Color(0xFFE6F6EC)

val MediumGreen = Color(0xFFB8E6C8)

/**
 * Text colours for PriceColumn: dark for the price, gray for the label, hint for the unit.
 */

/** 价格列：标签、价格与单位 */
@Composable
private fun PriceColumn(price: String, label: String) {
    // 使用Column垂直排列价格、标签和单位
    Column(
        // 设置列宽为60dp
        modifier = Modifier.width(60.dp),
        // 设置子元素间距为微小间距
        verticalArrangement = Arrangement.spacedBy(AppSpacing.micro),
        // 设置水平居中对齐
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // 显示标签
        Text(
            text = label,
            // 设置文字颜色为灰色
            color = TextGray,
            // 设置字体粗细为中等
            fontWeight = FontWeight.Medium,
            // 设置文字样式参数
            style = AppTypography.hint,
            // 设置行高参数
            lineHeight = AppTypography.hint.lineHeight,
            maxLines = 1
        )
        // 显示价格数字
        Text(
            text = price,
            // 设置文字颜色为深色
            color = TextDark,
            // 设置字体粗细为粗体
            fontWeight = FontWeight.Bold,
            // 设置文字样式参数
            style = AppTypography.hint,
            // 设置行高参数
            lineHeight = AppTypography.hint.lineHeight,
            maxLines = 1
        )
        // 显示价格单位，固定为"元/克"
        Text(
            text = "元/克",
            // 设置文字颜色为浅色提示色
            color = TextHint,
            // 设置文字样式参数
            style = AppTypography.assistLabel,
            maxLines = 1
        )
    }
}

/*
 * Shows home-screen banners as a horizontally paged carousel that auto-advances, with a row of
 * page dots underneath. Tapping a banner runs a suspend handler and can open an embedded web
 * dialog or a zoomable image preview. Three pieces of remembered state are shared by the click
 * handler, the auto-advance effect and the two dialogs: an in-flight flag, the image preview and
 * the web preview. The auto-advance effect watches all of them and stops whenever any of them is
 * active.
 */

/**
 * Tints both the banner icon and the dot for the current page.
 */

@Composable
fun BannerCarousel(banners: List<HomeBanner>, onBannerClick: suspend (HomeBanner) -> Boolean, modifier: Modifier = Modifier) {
    // The page count is read through a lambda, so the pager follows changes in the size of the
    // list.
    val pagerState = rememberPagerState(pageCount = { banners.size })
    val scope = rememberCoroutineScope()
    // Stays true while a tap's suspend handler runs, so repeated taps cannot start a second
    // handler.
    val opening = remember { mutableStateOf(false) }
    // Holds the image URLs and the starting index, which is always 0 here; null means no preview
    // is shown.
    val imagePreview = remember { mutableStateOf<Pair<List<String>, Int>?>(null) }
    val webPreview = remember { mutableStateOf<BannerWebPreview?>(null) }
    val interactionSource = remember { MutableInteractionSource() }
    val pressed = interactionSource.collectIsPressedAsState()
    // Touch is tracked from two sources: presses come from the banner Surface's interaction source
    // and drags from the pager's own.
    val dragging = pagerState.interactionSource.collectIsDraggedAsState()
    // A change to any key cancels the running loop and restarts the effect. Once every condition
    // clears again, auto-advance resumes with a fresh full 3-second wait.
    LaunchedEffect(banners.size, opening.value, imagePreview.value != null, webPreview.value != null, pressed.value, dragging.value) {
        // Auto-advance every 3 seconds only while nobody is touching the pager and no preview is open.
        if (banners.size <= 1 || opening.value || imagePreview.value != null || webPreview.value != null || pressed.value || dragging.value) return@LaunchedEffect
        while (true) {
            delay(3_000)
            // Wraps around to the start: with 3 banners on page 2, (2 + 1) % 3 gives page 0.
            pagerState.animateScrollToPage((pagerState.currentPage + 1) % banners.size)
        }
    }
    Column(modifier = modifier.fillMaxWidth()) {
        HorizontalPager(state = pagerState, modifier = Modifier.fillMaxWidth().height(120.dp).clip(AppShapes.card)) { page ->
            bannerPage(banners, interactionSource, scope, onBannerClick, opening, imagePreview, webPreview, page)
        }
        // Draws one 6dp dot per banner and highlights the dot whose index equals the pager's
        // current page.
        Box(modifier = Modifier.fillMaxWidth().height(26.dp), contentAlignment = Alignment.Center) { Row(horizontalArrangement = Arrangement.spacedBy(AppSpacing.tiny), verticalAlignment = Alignment.CenterVertically) { banners.forEachIndexed { index, _ -> Box(modifier = Modifier.size(6.dp).clip(AppShapes.circle).background(if (index == pagerState.currentPage) Gold else AppColors.surfaceDisabled)) } } }
    }
    webPreview.value?.let { preview ->
        Dialog(onDismissRequest = { webPreview.value = null }, properties = DialogProperties(usePlatformDefaultWidth = false)) {
            // A page that fails to load gives way to the banner's images.
            EmbeddedWebScreen(title = "活动详情", url = preview.url, onBack = { webPreview.value = null }, onLoadFailure = { bannerWebPreviewLoaded(preview, webPreview, imagePreview) })
        }
    }
    // Destructures the pair into the image list and the start index. Dismissing sets the state
    // back to null, which also lets auto-advance resume.
    imagePreview.value?.let { (images, initialIndex) -> ZoomableImagePreviewDialog(images = images, initialPage = initialIndex, onDismiss = { imagePreview.value = null }) }
}

/*
 * Renders one banner page of a pager and turns a click on it into either a web preview or an image
 * gallery. The caller owns three MutableState holders that these functions share: a busy flag, a
 * pair of image URLs and a start index, and a preview. A click sets the busy flag and launches a
 * coroutine that awaits onBannerClick. The coroutine then writes either the preview or the image
 * pages, and clears the busy flag in finally. bannerWebPreviewLoaded later swaps an open preview
 * for its own images.
 */

/**
 * Reads the shared busy flag, which onBannerPageClick checks so that only one click coroutine runs
 * at a time.
 */
private fun bannerNavigationBusy(state: MutableState<Boolean>): Boolean = state.value

private fun setBannerNavigationBusy(state: MutableState<Boolean>, busy: Boolean) {
    state.value = busy
}

/**
 * The pair holds the image URLs and the starting index; null means no image pages are open.
 */
private fun bannerPages(state: MutableState<Pair<List<String>, Int>?>): Pair<List<String>, Int>? = state.value

private fun bannerPreview(state: MutableState<BannerWebPreview?>): BannerWebPreview? = state.value

// One page of the banner pager: the banner image, cropped to fill the page, that opens the banner on click.
@Composable
private fun PagerScope.bannerPage(
    banners: List<HomeBanner>,
    interactionSource: MutableInteractionSource,
    scope: CoroutineScope,
    onBannerClick: suspend (HomeBanner) -> Boolean,
    navigationBusy: MutableState<Boolean>,
    pagesState: MutableState<Pair<List<String>, Int>?>,
    previewState: MutableState<BannerWebPreview?>,
    page: Int,
) {
    // page must be a valid index into banners, or this throws.
    val banner = banners[page]
    val request = rememberCachedUrlImage(banner.imageUrl)
    // The same drawable is used for the placeholder, error and fallback, so loading, failed and
    // null-model states look alike.
    val placeholder = painterResource(Res.drawable.home_empty_heng)
    val error = painterResource(Res.drawable.home_empty_heng)
    val fallback = painterResource(Res.drawable.home_empty_heng)
    // Remembering the lambda keeps one instance across recompositions until a keyed value changes.
    val onClick = remember(banners, scope, banner, page, onBannerClick) {
        {
            onBannerPageClick(banners, scope, navigationBusy, banner, page, onBannerClick, pagesState, previewState)
        }
    }
    AsyncImage(
        model = request,
        contentDescription = banner.webTitle.ifBlank { "首页轮播图" },
        modifier = Modifier
            .fillMaxSize()
            .clickable(interactionSource = interactionSource, indication = null, onClick = onClick),
        placeholder = placeholder,
        error = error,
        fallback = fallback,
        contentScale = ContentScale.Crop,
    )
}

// Ignores clicks while an earlier banner click is still being handled.
private fun onBannerPageClick(
    banners: List<HomeBanner>,
    scope: CoroutineScope,
    navigationBusy: MutableState<Boolean>,
    banner: HomeBanner,
    page: Int,
    onBannerClick: suspend (HomeBanner) -> Boolean,
    pagesState: MutableState<Pair<List<String>, Int>?>,
    previewState: MutableState<BannerWebPreview?>,
) {
    if (!bannerNavigationBusy(navigationBusy)) {
        // The flag is set before launching, so a second click that comes before the coroutine
        // starts is already rejected.
        setBannerNavigationBusy(navigationBusy, true)
        // URLs are captured at click time; for example, three banners clicked on page 1 give ([u0,
        // u1, u2], 1).
        val imageUrls = banners.map { it.imageUrl }
        scope.launch {
            handleBannerClick(banner, imageUrls, page, onBannerClick, previewState, pagesState, navigationBusy)
        }
    }
}

// Closes the web preview and opens its images in the image pages.
private fun bannerWebPreviewLoaded(
    preview: BannerWebPreview,
    previewState: MutableState<BannerWebPreview?>,
    pagesState: MutableState<Pair<List<String>, Int>?>,
) {
    // The preview is cleared before its images and index become the open pages.
    setBannerPreview(previewState, null)
    setBannerImages(pagesState, preview.images to preview.index)
}

/*
 * Builds the home screen's service row from a fixed list of five entries, each pairing a label, a
 * drawable resource and a click callback. The entries are drawn left to right inside a shadowed,
 * clipped card. The caller supplies all five callbacks, and each entry's column passes its
 * callback to noRippleClickable, so a tap goes straight back to the caller. Each entry can carry
 * its own icon scale and vertical offset, so one icon can be adjusted without changing the shared
 * 56dp size.
 */

/**
 * Every label uses this colour, read once from the theme.
 */

// Card-styled row of the home screen's service entries, each icon with its label below.
@Composable
internal fun ServiceGrid(
    onRecharge: () -> Unit,
    onRecycle: () -> Unit,
    onExtract: () -> Unit,
    onBeiMall: () -> Unit,
    onMembership: () -> Unit,
) {
    // The shadow and the clip use the same shape, so the shadow outline and the clipped background
    // share the same corners.
    val card = AppShapes.card
    // List order is the on-screen order, left to right. The extract entry passes two extra values
    // that feed the icon scale and offset read below, while the other entries keep HomeService's
    // defaults.
    val services = listOf(
        HomeService("充值", Res.drawable.figma_service_recharge, onRecharge),
        HomeService("回收/旧换", Res.drawable.figma_service_recycle, onRecycle),
        HomeService("提金", Res.drawable.figma_service_extract, onExtract, 1.42f, 4.0f),
        HomeService("贝币商城", Res.drawable.figma_service_beimall, onBeiMall),
        HomeService("会员权益", Res.drawable.figma_service_membership, onMembership),
    )
    // Modifier order matters here. The shadow comes before the clip so it is not cut away, the
    // background comes after the clip so it fills only the card shape, and the padding comes last
    // so it insets the content inside the painted card.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .shadow(
                elevation = AppElevation.raised,
                shape = card,
                ambientColor = Color.Black.copy(alpha = 0.04f),
                spotColor = Color.Black.copy(alpha = 0.04f),
            )
            .clip(card)
            .background(AppColors.surface)
            .padding(horizontal = AppSpacing.small, vertical = AppSpacing.large),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // weight(1f) gives each of the five columns an equal share of the padded width, and
        // heightIn keeps every column at least 80dp tall.
        services.forEach { service ->
            Column(
                modifier = Modifier.weight(1f).heightIn(min = 80.dp).noRippleClickable(service.onClick),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Offset and graphicsLayer scaling apply only when placing and drawing, so a
                // shifted or enlarged icon still takes up its 56dp layout slot and never moves the
                // label. The label also serves as the accessibility description.
                Image(
                    painter = painterResource(service.icon),
                    contentDescription = service.label,
                    modifier = Modifier
                        .size(56.dp)
                        .offset(y = service.iconOffsetYDp.dp)
                        .graphicsLayer(
                            scaleX = service.iconScale,
                            scaleY = service.iconScale,
                        ),
                    contentScale = ContentScale.Fit,
                )
                Spacer(modifier = Modifier.height(AppSpacing.small))
                // The label is kept to one line so it cannot grow the column taller inside its
                // narrow share of the row.
                Text(text = service.label, color = TextDark, maxLines = 1, style = AppTypography.hint)
            }
        }
    }
}

/*
 * Draws the home screen's gold bar card, which has a fixed height. A header row holds category
 * tabs that scroll sideways and a link to view all categories. Below it sits either an empty-state
 * illustration or a horizontal lazy list of products. All data is read from HomeState, and every
 * tap is passed up through a callback, so the panel keeps no state of its own apart from the tab
 * row's scroll position. A tab shows as selected when its id equals goldBarActiveCategoryId. If no
 * id matches, every tab is drawn unselected.
 */

/**
 * 金条区域 —— 首页版。
 * 顶部为可横向滚动的分类 Tab 与"查看分类 >"入口，下方为横向商品列表，无商品时显示空态插画。
 */
@Composable
private fun GoldBarPanel(
    state: HomeState,
    onSelectCategory: (Long) -> Unit,
    onProductClick: (Long) -> Unit,
    onAddToCart: (GoldBarProduct) -> Unit,
    isCartDisabled: (GoldBarProduct) -> Boolean,
    estimate: (GoldBarProduct) -> String,
    onViewAll: () -> Unit,
) {
    // Modifier order matters here. The shadow is applied before the background, so it renders
    // behind the card shape. With clip = false the shadow can spread past the bounds. Padding
    // comes last, so it insets the content without shrinking the shadowed surface. The 170dp
    // height is fixed and has to hold the header, a spacer and the 120dp product area.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .height(170.dp)
            .shadow(
                elevation = AppElevation.medium,
                shape = AppShapes.card,
                clip = false,
                ambientColor = Color.Black.copy(alpha = 0.02f),
                spotColor = Color.Black.copy(alpha = 0.02f),
            )
            .background(AppColors.surface, AppShapes.card)
            .padding(horizontal = AppSpacing.medium, vertical = AppSpacing.small),
    ) {
        // 头部：左分类 Tab / 右"查看分类" —— 紧凑排版
        Row(
            modifier = Modifier.fillMaxWidth().heightIn(min = 22.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // weight(1f) gives the tabs only the width that remains after the trailing link is
            // measured. horizontalScroll lets a long category list scroll inside that width
            // instead of pushing the link out of view.
            Row(
                modifier = Modifier
                    .weight(1f)
                    .heightIn(min = 22.dp)
                    .horizontalScroll(rememberScrollState()),
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.spacedBy(AppSpacing.medium),
            ) {
                // forEach composes every category eagerly, unlike the lazy product list below.
                // With an empty category list the header shows only the link.
                state.goldBarCategories.forEach { category ->
                    val selected = category.id == state.goldBarActiveCategoryId
                    Column(
                        modifier = Modifier
                            .heightIn(min = 22.dp)
                            .clickable { onSelectCategory(category.id) },
                        horizontalAlignment = Alignment.Start,
                    ) {
                        // The 17dp minimum height and the shared body line height keep the label
                        // slot the same size whether it uses the selected body style or the
                        // unselected hint style. This stops the row from jumping when the
                        // selection changes.
                        Box(modifier = Modifier.heightIn(min = 17.dp), contentAlignment = Alignment.CenterStart) {
                            Text(
                                text = category.name,
                                style = if (selected) AppTypography.body else AppTypography.hint,
                                color = if (selected) TextDark else TextHint,
                                fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium,
                                lineHeight = AppTypography.body.lineHeight,
                                maxLines = 1,
                            )
                        }
                        // The selected tab gets a 56dp by 2dp gold underline. The else branch puts
                        // a spacer in its place, so unselected tabs still reserve room below their
                        // labels.
                        Spacer(modifier = Modifier.height(AppSpacing.micro))
                        if (selected) {
                            Box(
                                modifier = Modifier
                                    .width(56.dp)
                                    .height(2.dp)
                                    .clip(AppShapes.tag)
                                    .background(Gold),
                            )
                        } else {
                            Spacer(modifier = Modifier.height(AppSpacing.micro))
                        }
                    }
                }
            }
            // Sits outside the scrolling row, so it stays pinned at the right edge however far the
            // tabs are scrolled.
            Text(
                text = "查看分类 >",
                style = AppTypography.hint,
                color = TextHint,
                modifier = Modifier.noRippleClickable(onViewAll),
            )
        }
        // Gap between the header and the product area; it is part of the 170dp budget.
        Spacer(modifier = Modifier.height(AppSpacing.small))

        // 正常商品库（横向滚动）或空态
        if (state.goldBarProducts.isEmpty()) {
            // 空态插画铺满卡片宽度，高度与商品区一致
            Image(
                painter = painterResource(Res.drawable.home_empty_heng),
                contentDescription = null,
                contentScale = ContentScale.Fit,
                modifier = Modifier.fillMaxWidth().height(120.dp),
            )
        } else {
            // Uses the same 120dp height as the empty-state image, so switching between products
            // and the empty state never changes the card's height.
            LazyRow(
                modifier = Modifier.height(120.dp),
                horizontalArrangement = Arrangement.spacedBy(AppSpacing.small),
            ) {
                // Lazy item keys must be unique. Adding the index keeps keys distinct when two
                // entries share an id. For example, two products with id 7 at positions 0 and 3
                // get the keys gold_bar_7_0 and gold_bar_7_3.
                itemsIndexed(
                    state.goldBarProducts,
                    key = { index, product -> "gold_bar_${product.id}_${index}" },
                ) { index, product ->
                    GoldBarItem(
                        product = product,
                        estimateYuan = estimate(product),
                        onClick = { onProductClick(product.id) },
                        adding = state.addingGoldBarCartId == product.id,
                        cartDisabled = isCartDisabled(product),
                        onAddToCart = { onAddToCart(product) },
                    )
                }
            }
        }
    }
}

/*
 * Draws one product card as a fixed-width column: a cached remote image on top, then a text block
 * with a one-line name, a price row holding a small round add-to-cart button, and a sales label.
 * The caller owns all state and passes it in. Tapping anywhere on the card calls onClick, while
 * tapping the round button calls onAddToCart. While adding is true, the button shows a spinner.
 * The price arrives as a ready-made string and only gets the yuan sign prefixed here.
 */

/**
 * These aliases name theme colors by their role on the card. Red goes to the price and gold to the
 * action button.
 */

// Gold bar product tile: image, name, estimated price, add-to-cart button and sales count.
@Composable
internal fun GoldBarItem(
    product: GoldBarProduct,
    estimateYuan: String,
    onClick: () -> Unit,
    adding: Boolean,
    cartDisabled: Boolean,
    onAddToCart: () -> Unit,
) {
    // 商品价格红色强化（金色仅保留在主操作按钮）
    val categoryHeight = 46.dp
    // This value is both the button's diameter and the price row's minimum height, so the row
    // never gets shorter than the button.
    val actionSize = 18.dp
    // The fixed 111dp width lets tiles line up side by side. The 120dp minimum height stops cards
    // with little content from shrinking.
    Column(
        modifier = Modifier
            .width(111.dp)
            .heightIn(min = 120.dp)
            .clickable(onClick = onClick),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // 每个卡片独立加载图片
        AsyncImage(
            model = rememberCachedUrlImage(product.imageUrl),
            contentDescription = null,
            modifier = Modifier
                .fillMaxWidth()
                .height(60.dp)
                .clip(AppShapes.tag),
            contentScale = ContentScale.Fit,
        )
        Spacer(modifier = Modifier.height(AppSpacing.tiny))
        // The 46dp minimum height reserves room for the name, price row and sales line, so text
        // blocks on neighbouring cards start and end at the same height.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = categoryHeight),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // With one line and an ellipsis, a long name is cut off instead of wrapping and
            // pushing the price row down.
            Text(
                text = product.name,
                modifier = Modifier.fillMaxWidth(),
                color = TextDark,
                fontWeight = FontWeight.Medium,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = AppTypography.hint,
            )
            Spacer(modifier = Modifier.height(AppSpacing.hairline))
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = actionSize),
                horizontalArrangement = Arrangement.spacedBy(AppSpacing.small),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // weight(1f, fill = false) lets the price take only the width it needs. It is
                // capped at the space left after the 18dp button and the spacing, so a long price
                // is clipped rather than pushing the button off the card.
                Text(
                    text = "¥$estimateYuan",
                    modifier = Modifier.weight(1f, fill = false),
                    color = GoldBarPriceRed,
                    fontWeight = FontWeight.Bold,
                    overflow = TextOverflow.Clip,
                    maxLines = 1,
                    style = AppTypography.body,
                )
                // clip comes before background, so the gold fill is round. alpha comes before
                // both, so cartDisabled dims the fill and icon to 35% but leaves the button
                // clickable. Only adding turns clicks off, so onAddToCart cannot fire again until
                // adding goes back to false.
                Box(
                    modifier = Modifier
                        .size(actionSize)
                        .clip(AppShapes.circle)
                        .alpha(if (cartDisabled) 0.35f else 1f)
                        .background(Gold)
                        .clickable(enabled = !adding, onClick = onAddToCart),
                    contentAlignment = Alignment.Center,
                ) {
                    // While adding, an 11dp white spinner replaces the 10dp plus icon inside the
                    // same 18dp circle, so the layout does not shift.
                    if (adding) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(11.dp),
                            color = Color.White,
                            strokeWidth = AppBorders.progressThin,
                        )
                    } else {
                        Image(
                            painter = painterResource(Res.drawable.figma_tab_plus_vector),
                            contentDescription = "加入购物车",
                            modifier = Modifier.size(10.dp),
                        )
                    }
                }
            }
            Spacer(modifier = Modifier.height(AppSpacing.hairline))
            // The label is built by string concatenation, so sales appears in its toString form.
            Text(
                text = "销量 " + product.sales,
                color = TextHint,
                maxLines = 1,
                style = AppTypography.assistLabel,
            )
        }
    }
}

/*
 * Draws a home screen's category navigation from a HomeState: a top-level category strip and a row
 * of subcategory tabs. Both composables keep no state of their own. The selection lives in
 * HomeState, and taps only go out through callbacks, so the highlight moves only when the caller
 * updates that state and recomposes.
 */

/**
 * Theme colours for the category label: TextDark when the category is inactive, Gold when it is
 * active.
 */

/**
 * Reports the tapped position rather than an id, so the caller must index into the same categories
 * list that was drawn.
 */
@Composable
private fun CategoryGrid(
    state: HomeState,
    onSelect: (Int) -> Unit
) {
    // This is a single Row that never wraps. Each category gets an equal weight share of the
    // width, so more categories make every column narrower.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(AppShapes.card)
            .background(AppColors.surface)
            .padding(vertical = AppSpacing.small),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // Highlighting is by position. For example, activeCategoryIndex 2 marks the third
        // category, and an index outside the list marks none. An empty list still draws the empty
        // card-shaped strip.
        state.categories.forEachIndexed { index, category ->
            val active = index == state.activeCategoryIndex
            Column(
                modifier = Modifier
                    .weight(1f)
                    .clickable { onSelect(index) }
                    .padding(horizontal = AppSpacing.tiny),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // The 56dp box around the 44dp icon leaves a 6dp tinted ring on each side when the
                // category is active.
                Box(
                    modifier = Modifier
                        .size(56.dp)
                        .clip(AppShapes.card)
                        // Light warm tint behind the active category icon
                        .background(if (active) Color(0xFFFFFCF2) else Color.Transparent),
                    contentAlignment = Alignment.Center
                ) {
                    // The icon has no content description, so screen readers rely on the name text
                    // below it.
                    AsyncImage(
                        model = rememberCachedUrlImage(category.iconUrl),
                        contentDescription = null,
                        modifier = Modifier
                            .size(44.dp)
                            .clip(AppShapes.circle),
                        contentScale = ContentScale.Crop
                    )
                }
                Spacer(Modifier.height(AppSpacing.tiny))
                // An active category differs from the rest in both colour and weight.
                Text(
                    text = category.name,
                    color = if (active) Gold else TextDark,
                    fontWeight = if (active) FontWeight.Bold else FontWeight.Normal,
                    style = AppTypography.hint
                )
            }
        }
    }
}

/**
 * The remember is keyed on both callbacks, so the lambda passed to ProductCategoryTabs is built
 * again only when either callback changes, not on every recomposition.
 */
@Composable
private fun SubCategoryRow(
    state: HomeState,
    onSelectAll: () -> Unit,
    onSelect: (Long) -> Unit
) {
    // 约定：id 为 null 表示"全部"。
    ProductCategoryTabs(
        categories = state.subCategories,
        selectedCategoryId = state.activeSubCategoryId,
        onSelect = remember(onSelectAll, onSelect) {
            { id -> if (id == null) onSelectAll() else onSelect(id) }
        }
    )
}

/*
 * Renders one product as a tappable card for the home feed, drawing everything from a single
 * HomeProduct. The product's pricing mode decides two things together: whether a weight tag
 * appears beside the price and which caption fills the lower-left line. Taps go two ways: the
 * whole card calls onClick, while the merchant row, shown only when the product has a merchant and
 * showMerchant is true, reports that merchant's id through onMerchantClick. File-level color
 * values are read once from AppColors so the card's text colors stay in step with the theme.
 */

// Product card: image, name, price, labor-cost/sales line and an optional merchant row.
@Composable
fun HomeProductCard(
    product: HomeProduct,
    onClick: () -> Unit,
    onMerchantClick: (Long) -> Unit,
    showMerchant: Boolean = true,
) {
    // Modifier order matters here: clip comes before background and clickable, so the fill and the
    // touch feedback both stay inside the card's rounded shape.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(AppShapes.card)
            .background(AppColors.surface)
            .clickable(onClick = onClick),
    ) {
        // The image gets a fixed 180dp height and Crop scaling, so every card has the same image
        // area whatever the source aspect ratio. Clipping to cardTop rounds only the upper corners
        // to match the card.
        AsyncImage(
            model = rememberCachedUrlImage(product.imageUrl),
            contentDescription = null,
            modifier = Modifier.fillMaxWidth().height(180.dp).clip(AppShapes.cardTop),
            contentScale = ContentScale.Crop,
        )
        Column(modifier = Modifier.padding(horizontal = AppSpacing.small, vertical = AppSpacing.medium)) {
            Text(
                text = product.name,
                color = TextDark,
                fontWeight = FontWeight.Bold,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                lineHeight = AppTypography.body.lineHeight,
                style = AppTypography.body,
            )
            Spacer(Modifier.height(AppSpacing.small))
            // SpaceBetween puts the price at the left edge and, when present, the weight tag at
            // the right edge.
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                Text(text = "¥${product.startPriceYuan}", color = ProductPriceOrange, fontWeight = FontWeight.Bold, maxLines = 1, style = AppTypography.pageTitle)
                // The weight tag appears only for pricing modes that are not fixed.
                if (!product.pricingMode.isFixed) {
                    // Padding is applied after background, so the tinted area includes the padding
                    // and the text sits inset inside the tag.
                    Text(text = "${formatWeight(product.weightGrams)}g", modifier = Modifier.clip(AppShapes.tag).background(Color(0xFFFFF9E8)).padding(horizontal = AppSpacing.tiny, vertical = AppSpacing.micro), color = SalesBrown, fontWeight = FontWeight.Bold, style = AppTypography.assistLabel)
                }
            }
            Spacer(Modifier.height(AppSpacing.small))
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                // Same isFixed check as the weight tag above: a fixed-price product shows a flat
                // label, any other mode shows the per-gram labor cost.
                Text(
                    text = if (product.pricingMode.isFixed) "一口价" else "工费：¥${product.laborCostPerGramYuan}/g",
                    color = TextHint,
                    style = AppTypography.assistLabel,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Text(text = "已售 ${product.sales}", color = TextHint, style = AppTypography.assistLabel, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }

            // The merchant row is drawn only when merchant is non-null and showMerchant is true;
            // if either fails, the card ends after the sales line.
            product.merchant?.takeIf { showMerchant }?.let { merchant ->
                Spacer(Modifier.height(AppSpacing.small))
                // This row has its own click handler nested inside the clickable card, so a tap on
                // the row sends the merchant id instead of triggering the card's onClick.
                Row(
                    modifier = Modifier.fillMaxWidth().heightIn(min = 24.dp)
                        .noRippleClickable { onMerchantClick(merchant.id) },
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // isNotBlank also treats a whitespace-only URL as missing, so that case falls
                    // through to the initial badge.
                    if (merchant.logoUrl.isNotBlank()) {
                        AsyncImage(
                            model = rememberCachedUrlImage(merchant.logoUrl),
                            contentDescription = merchant.name,
                            modifier = Modifier.size(20.dp).clip(AppShapes.circle),
                            contentScale = ContentScale.Crop,
                        )
                    } else {
                        // No logo: show the first character of the merchant name instead
                        Box(
                            modifier = Modifier.size(20.dp).clip(AppShapes.circle).background(Color(0xFFFFF4D1)),
                            contentAlignment = Alignment.Center,
                        ) {
                            // take(1) on an empty name yields an empty string, which leaves the
                            // badge as a plain tinted circle.
                            Text(text = merchant.name.take(1), color = SalesBrown, fontWeight = FontWeight.Bold, style = AppTypography.assistLabel)
                        }
                    }
                    Spacer(Modifier.width(AppSpacing.tiny))
                    // weight(1f) gives the name all width left after the logo and arrow icon, so a
                    // long name is ellipsized while the icon stays at the right edge.
                    Text(text = merchant.name, color = TextDark, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f), style = AppTypography.hint)
                    Image(
                        painter = painterResource(Res.drawable.shop_go),
                        contentDescription = "进入${merchant.name}",
                        modifier = Modifier.size(16.dp),
                    )
                }
            }
        }
    }
}

/*
 * Helpers for the home screen: a click modifier without ripple, plus small wrappers that read or
 * write Compose State holders passed in by the caller. No state lives here; each write goes to the
 * given holder, so Compose recomposes whatever reads it.
 */

/** 门店列表项点击 */
private fun onMerchantSelected(onSelect: (Long) -> Unit, m: HomeMerchant) =
    onSelect(m.id)

/** 重量显示格式化：整数去小数点，否则去掉末尾多余的 0 */
fun formatWeight(w: Double): String = if (w == w.toLong().toDouble()) "${w.toLong()}" else "$w".trimEnd('0').trimEnd('.')

/** 无水波纹的 clickable；interactionSource 通过 remember 在重组间保留 */
@Composable
internal fun Modifier.noRippleClickable(onClick: () -> Unit): Modifier {
    val interactionSource = remember { MutableInteractionSource() }
    // indication = null removes the visual press feedback, while the remembered source keeps one
    // interaction object across recompositions.
    return this.clickable(interactionSource = interactionSource, indication = null, onClick = onClick)
}

fun homeStateOf(state: androidx.compose.runtime.State<HomeState>): HomeState = state.value

private fun assignJob(holder: MutableState<Job?>, job: Job?) {
    // Only the reference is replaced; a job held before is not cancelled here, and passing null
    // clears the holder.
    holder.value = job
}

private fun readHomeFlag(state: androidx.compose.runtime.State<Boolean>): Boolean = state.value

fun setBannerImages(
    state: MutableState<Pair<List<String>, Int>?>,
    value: Pair<List<String>, Int>
) {
    // List and Int are replaced together in one write, so readers never see one updated without
    // the other.
    state.value = value
}

internal fun setBannerPreview(state: MutableState<BannerWebPreview?>, value: BannerWebPreview?) {
    state.value = value
}

private fun readBannerFlagOne(state: androidx.compose.runtime.State<Boolean>): Boolean = state.value

private fun readBannerFlagTwo(state: androidx.compose.runtime.State<Boolean>): Boolean = state.value

/**
 * One slot if a banner is present, four fixed slots, then two more for the gold bar panel; for
 * example, banner and no panel gives 1+4+0=5, and both give 7.
 */
fun homeServiceItemIndex(hasBanner: Boolean, hasGoldBarPanel: Boolean): Int =
    (if (hasBanner) 1 else 0) + 4 + if (hasGoldBarPanel) 2 else 0
