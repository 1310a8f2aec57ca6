/*
 * Builds a merchant store screen as one outer LazyColumn, wrapped in pull-to-refresh, holding a
 * header, sort tabs and a pager of product lists. Above it sit a strip the height of the collapsed
 * top bar, a tip message and a share sheet. The header and sort tabs receive MutableState holders
 * for their heights, and MerchantStoreContent reads those values to size the product list
 * container so it fills the space under the collapsed bar and tabs. isNearEnd checks the selected
 * page's list against the store's paging flags, and isAtTop compares the outer list's offset with
 * the header height.
 */
package com.garderex.userapp.feature.home

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import com.garderex.userapp.core.ui.AppShareBottomSheet
import com.garderex.userapp.core.ui.AppTip
import com.garderex.userapp.core.ui.TabPagerState
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppShapes
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography
import com.garderex.userapp.domain.model.HomeProduct
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// True when the selected page's list shows one of its last three items and more products can be loaded.
internal fun isNearEnd(
    productListStates: List<LazyListState>,
    pagerState: TabPagerState,
    storeState: State<MerchantStoreState>,
): Boolean {
    // Indexing by the selected page throws if productListStates has fewer entries than the pager
    // has pages.
    val listState = productListStates[pagerState.selectedPage]
    val layoutInfo = listState.layoutInfo
    // With nothing visible this is -1, and the totalItemsCount > 0 check keeps an empty list from
    // counting as near the end.
    val lastVisibleIndex = layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: -1
    // With 20 items, a last visible index of 17 passes because 17 >= 20 - 3. The loading,
    // refreshing and loading-more flags make this false while any request is running, so repeated
    // scroll frames do not ask for the same page twice.
    return layoutInfo.totalItemsCount > 0 &&
        lastVisibleIndex >= layoutInfo.totalItemsCount - 3 &&
        storeState.value.products.isNotEmpty() &&
        storeState.value.hasMore &&
        !storeState.value.isLoading &&
        !storeState.value.isRefreshing &&
        !storeState.value.isLoadingMore
}

// True while the header has not yet scrolled past the collapsed top bar.
internal fun LazyListState.isAtTop(
    collapsedHeightPx: Int,
    headerHeightState: MutableState<Int>,
): Boolean = firstVisibleItemIndex == 0 && (
    headerHeightState.value == 0 ||
        firstVisibleItemScrollOffset < (
            headerHeightState.value - collapsedHeightPx
            ).coerceAtLeast(0)
    )

/**
 * Computes the product container height from the BoxWithConstraints height, then stacks the
 * refreshable list, the top strip, the tip and the share sheet in that order, so later ones draw
 * on top.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun BoxWithConstraintsScope.MerchantStoreContent(
    state: LazyListState,
    model: MerchantStoreViewModel,
    clipboardManager: ClipboardManager,
    scope: CoroutineScope,
    collapsedHeightPx: Int,
    stickyHeightState: MutableState<Int>,
    storeState: State<MerchantStoreState>,
    headerHeightState: MutableState<Int>,
    onSearch: () -> Unit,
    onCart: () -> Unit,
    onCategoryClick: (Long, String, String) -> Unit,
    pagerState: TabPagerState,
    productScrollConnection: NestedScrollConnection,
    productListStates: List<LazyListState>,
    onProductClick: (Long) -> Unit,
    tipMessageState: MutableState<String?>,
    shareSheetVisibleState: MutableState<Boolean>,
    loadingOverlayShownState: State<Boolean>,
    merchantId: Long,
) {
    // This inset is taken off the container height so the product pages end above the navigation
    // bar.
    val navBarBottomPadding = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()
    // The collapsed height arrives in pixels and is converted with the current density so it can
    // be subtracted from maxHeight in dp.
    val collapsedHeightDp = with(LocalDensity.current) { collapsedHeightPx.toDp() }
    // This is the height the outer list shows below the collapsed top bar.
    val mainScrollViewportDefaultHeight = maxHeight - collapsedHeightDp
    // The sticky tab height is measured in pixels and stays 0 until the tabs report it, so the
    // first frame uses the full viewport.
    val stickyHeightDp = with(LocalDensity.current) { stickyHeightState.value.toDp() }
    val productsToTabsGap = AppSpacing.section
    val mainScrollViewportHeightBeforeBottomPadding =
        (mainScrollViewportDefaultHeight - stickyHeightDp).coerceAtLeast(0.dp)

    // With no products and the header still partly on screen, the part of the header not yet
    // scrolled under the bar is also removed. For example, with a 600px header, a 150px bar and a
    // 100px offset, 350px is taken off, so the empty state fits without extra scrolling. Every
    // branch is clamped at 0dp.
    val listContainerHeightDp = if (storeState.value.products.isEmpty() && state.firstVisibleItemIndex == 0) {
        val topOffsetAboveTabsPx = headerHeightState.value - collapsedHeightPx
        val missingPx = (topOffsetAboveTabsPx - state.firstVisibleItemScrollOffset).coerceAtLeast(0)
        val offsetDp = with(LocalDensity.current) { missingPx.toDp() }
        (mainScrollViewportHeightBeforeBottomPadding - offsetDp - productsToTabsGap - navBarBottomPadding)
            .coerceAtLeast(0.dp)
    } else {
        (mainScrollViewportHeightBeforeBottomPadding - productsToTabsGap - navBarBottomPadding)
            .coerceAtLeast(0.dp)
    }

    // --- 下拉刷新包裹在整个页面 ---
    PullToRefreshBox(
        isRefreshing = storeState.value.isRefreshing,
        onRefresh = { model.sendEvent(MerchantStoreEvent.Refresh) },
        modifier = Modifier.fillMaxSize(),
    ) {
        // The pages get the viewport height before the gap and inset are removed, along with the
        // smaller container height.
        MerchantPullToRefreshContent(
            listState = state,
            storeState = storeState,
            onSearch = onSearch,
            onCart = onCart,
            onCategoryClick = onCategoryClick,
            pagerState = pagerState,
            model = model,
            mainScrollViewportHeight = mainScrollViewportHeightBeforeBottomPadding,
            productScrollConnection = productScrollConnection,
            productListStates = productListStates,
            listContainerHeightDp = listContainerHeightDp,
            onProductClick = onProductClick,
            tipMessageState = tipMessageState,
            shareSheetVisibleState = shareSheetVisibleState,
            headerHeightState = headerHeightState,
            stickyHeightState = stickyHeightState,
        )
    }

    // A surface-coloured strip covers the collapsed bar area whenever the loading overlay is not
    // shown.
    if (!loadingOverlayShownState.value) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(collapsedHeightDp)
                .background(AppColors.surface)
        )
    }

    // The tip stays centred over everything for as long as tipMessageState holds a message.
    tipMessageState.value?.let { message ->
        AppTip(
            message = message,
            modifier = Modifier.align(Alignment.Center),
        )
    }

    // This stays null until merchantInfo has loaded, so the sheet is given no content before then.
    val visibleShareContent = storeState.value.merchantInfo?.let { info ->
        merchantShareContent(info, merchantId = merchantId)
    }

    // The sheet only closes through onDismiss, which clears the visible flag. Copying puts the
    // link text on the clipboard, and WeChat sharing runs in the given scope and reports results
    // through the tip state.
    AppShareBottomSheet(
        visible = shareSheetVisibleState.value,
        content = visibleShareContent,
        onCopyText = { text ->
            clipboardManager.setText(AnnotatedString(text))
        },
        onWeChatShare = { shareTarget ->
            scope.launch { shareWebpageOrReport(shareTarget, tipMessageState) }
        },
        onDismiss = {
            shareSheetVisibleState.value = false
        },
        onMessage = { message ->
            tipMessageState.value = message
        },
    )
}

/**
 * Lays out three items with fixed keys, so the header, tabs and pages keep their identity and
 * saved state across recompositions.
 */
@Composable
private fun BoxScope.MerchantPullToRefreshContent(
    listState: LazyListState,
    storeState: State<MerchantStoreState>,
    onSearch: () -> Unit,
    onCart: () -> Unit,
    onCategoryClick: (Long, String, String) -> Unit,
    pagerState: TabPagerState,
    model: MerchantStoreViewModel,
    mainScrollViewportHeight: Dp,
    productScrollConnection: NestedScrollConnection,
    productListStates: List<LazyListState>,
    listContainerHeightDp: Dp,
    onProductClick: (Long) -> Unit,
    tipMessageState: MutableState<String?>,
    shareSheetVisibleState: MutableState<Boolean>,
    headerHeightState: MutableState<Int>,
    stickyHeightState: MutableState<Int>,
) {
    // --- 单个列表，头部跟随滚动 ---
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        state = listState,
    ) {
        // 1. 头部信息
        // 1. 头部信息: the header reports its height into headerHeightState, whose value feeds
        // isAtTop and the empty-list height adjustment.
        merchantHeader(
            state = storeState,
            onBack = onCart,
            onSearch = onSearch,
            onSendUiEvent = onCategoryClick,
            message = tipMessageState,
            showShareSheet = shareSheetVisibleState,
            headerHeight = headerHeightState,
        )

        // The tabs report stickyHeightState, whose value is subtracted from the viewport before
        // the product container height is computed.
        merchantSortTabs(
            state = storeState,
            pagerState = pagerState,
            viewModel = model,
            tabsHeight = stickyHeightState,
        )

        // All product pages live in one item of the viewport height; the nested scroll
        // connection lets the inner lists' scrolling first tuck the header away.
        merchantProductPager(
            state = storeState,
            pagerState = pagerState,
            viewModel = model,
            listStates = productListStates,
            pagerHeight = mainScrollViewportHeight,
            listBottomPadding = listContainerHeightDp,
            nestedScrollConnection = productScrollConnection,
            onSendUiEvent = onProductClick,
        )
    }
}

/*
 * Renders one product tile for a merchant store grid from a HomeProduct: a cropped image on top,
 * then a text column with the name, a price row and a pricing/sales row. The product's pricing
 * mode drives both rows. A non-fixed mode with a positive weight adds a weight tag beside the
 * price, and the second row switches between a fixed-price label and a per-gram labor cost. Blank
 * price strings fall back to "--", so the yen sign never appears alone. The card holds no state,
 * and taps go straight to the caller's onClick.
 */

// Merchant product card: its image, name, prices, weight tag and sales line.
@Composable
internal fun MerchantProductCard(
    product: HomeProduct,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Clipping comes before background and clickable so the fill and the touch ripple both follow
    // the card shape rather than a plain rectangle.
    Column(
        modifier = modifier
            .clip(AppShapes.card)
            .background(AppColors.surface)
            .clickable(onClick = onClick),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The image fills the width at a 122:120 ratio, so a 122 dp wide card gets a 120 dp tall
        // image. Crop fills that box, and clipping to the top shape keeps its corners in line with
        // the card.
        AsyncImage(
            model = product.imageUrl,
            contentDescription = product.name,
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(ratio = 122f / 120f)
                .clip(AppShapes.cardTop),
            contentScale = ContentScale.Crop,
        )

        // The gaps between the name and the two rows come from spacedBy, so the children carry no
        // vertical padding of their own.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(
                    horizontal = AppSpacing.small,
                    vertical = AppSpacing.medium,
                ),
            verticalArrangement = Arrangement.spacedBy(AppSpacing.small),
            horizontalAlignment = Alignment.Start,
        ) {
            // Long names stop at two lines with an ellipsis, which keeps card heights bounded.
            Text(
                text = product.name,
                style = AppTypography.body,
                color = AppColors.textPrimary,
                fontWeight = FontWeight.Bold,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )

            // Start price, followed by a weight tag for weight-priced products.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // weight(1f) gives the price only the width left over, so a long price ellipsizes
                // instead of pushing the tag out. A blank startPriceYuan shows as "¥--".
                Text(
                    text = "¥${product.startPriceYuan.ifBlank { "--" }}",
                    modifier = Modifier.weight(1f),
                    style = AppTypography.inlineAmount,
                    color = AppColors.price,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // Both checks must hold. A fixed-price product never gets a tag, and a weight of
                // zero or less is skipped even for weight pricing, so no "0g" tag appears.
                if (!product.pricingMode.isFixed && product.weightGrams > 0.0) {
                    Spacer(modifier = Modifier.width(AppSpacing.tiny))
                    // The tag's text is the formatted weight with a "g" suffix, on the
                    // StoreContactBackground fill defined at the end of this file.
                    Text(
                        text = "${formatMerchantWeight(product.weightGrams)}g",
                        modifier = Modifier
                            .clip(AppShapes.tag)
                            .background(StoreContactBackground)
                            .padding(horizontal = AppSpacing.compact, vertical = AppSpacing.micro),
                        style = AppTypography.assistLabel,
                        color = AppColors.textGold,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // This uses the same mode test as the tag row. In the per-gram case a blank
                // laborCostPerGramYuan becomes "--", giving "工费：¥--/克".
                Text(
                    text = if (product.pricingMode.isFixed) {
                        "一口价"
                    } else {
                        "工费：¥${product.laborCostPerGramYuan.ifBlank { "--" }}/克"
                    },
                    modifier = Modifier.weight(1f),
                    style = AppTypography.assistLabel,
                    color = AppColors.textSecondary,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Spacer(modifier = Modifier.width(AppSpacing.tiny))
                // This text has no weight modifier, so the sales count keeps its full width and
                // the label to its left is the one that truncates.
                Text(
                    text = "已售 ${formatMerchantSales(product.sales)}",
                    style = AppTypography.assistLabel,
                    color = AppColors.textHint,
                    maxLines = 1,
                )
            }
        }
    }
}

/**
 * This private top-level colour is visible only within this file.
 */
private val StoreContactBackground = Color(0xFFFFF8E1)
