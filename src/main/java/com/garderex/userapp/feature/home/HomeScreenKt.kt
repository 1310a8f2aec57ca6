/*
 * Builds the home screen's lazy list from a HomeState read through a State holder, picking items
 * by contentMode. The overview mode stacks the banner, entry, marquee, brand, gold-bar,
 * service-grid and social-proof sections. Any other mode shows only a brand header. Both modes
 * then add the sub-category selector, an empty-state card, product rows that the caller supplies
 * already grouped, and a footer. Every condition reads state.value when the list is composed, so
 * the set of items follows the current state, and callbacks and actions pass straight through to
 * the item composables.
 */
package com.garderex.userapp.feature.home

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import com.garderex.userapp.core.image.rememberCachedUrlImage
import com.garderex.userapp.core.ui.theme.AppBorders
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppElevation
import com.garderex.userapp.core.ui.theme.AppShapes
import com.garderex.userapp.core.ui.theme.AppSizes
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography
import com.garderex.userapp.core.ui.theme.UserTheme
import com.garderex.userapp.domain.model.HomeBanner
import com.garderex.userapp.domain.model.HomeBrand
import com.garderex.userapp.domain.model.HomeProduct
import org.jetbrains.compose.resources.painterResource
import userapp.shared.generated.resources.Res
import userapp.shared.generated.resources.figma_home_cart_vector
import userapp.shared.generated.resources.icon_menu

// Content of the home screen's lazy column: the overview sections (or the brand header
// in product mode), the sub-category and product rows, and the load-more and filler items.
internal fun LazyListScope.HomeListContent(
    contentMode: HomeContentMode,
    rows: List<List<HomeProduct>>,
    productAreaMinHeight: Dp,
    state: State<HomeState>,
    onBannerClick: suspend (HomeBanner) -> Boolean,
    onSearchClick: () -> Unit,
    onBrandClick: () -> Unit,
    model: HomeViewModel,
    onGoldBarClick: (Long) -> Unit,
    onGoldBarMoreClick: () -> Unit,
    actions: HomeUiActions,
    onSubCategoryChanged: () -> Unit,
    onProductClick: (Long) -> Unit,
    onCartClick: (Long) -> Unit,
) {
    // Sections here appear in overview mode only; the brand and gold-bar promo banners are added
    // only together with their non-empty lists.
    if (contentMode == HomeContentMode.OVERVIEW) {
        if (state.value.banners.isNotEmpty()) {
            item {
                BannerItem(state, onBannerClick)
            }
        }

        item {
            GoldPriceItem(state, onSearchClick)
        }

        item {
            ActivityMarquee()
        }

        if (state.value.brands.isNotEmpty()) {
            item {
                BrandItem(state, onBrandClick)
            }

            item {
                BrandPromoBanner()
            }
        }

        if (state.value.goldBarCategories.isNotEmpty()) {
            item {
                GoldBarPanelItem(model, onGoldBarClick, onGoldBarMoreClick, state)
            }

            item {
                GoldBarPromoBanner()
            }
        }

        item {
            Box(
                modifier = Modifier.padding(horizontal = AppSpacing.small),
                contentAlignment = Alignment.TopStart,
            ) {
                ServiceGrid(
                    onRecharge = actions.onOpenRecharge,
                    onRecycle = actions.onOpenRecycle,
                    onExtract = actions.onOpenExtract,
                    onBeiMall = actions.onOpenBeiMall,
                    onMembership = actions.onOpenMembership,
                )
            }
        }

        item {
            SocialProofCard()
        }
    } else {
        item {
            BrandHeader()
        }
    }

    // The selector item depends only on sub-categories being present. The section title below
    // needs both PRODUCTS mode and a non-empty sub-category list.
    if (state.value.subCategories.isNotEmpty()) {
        item {
            SubCategoryItem(state, model, onSubCategoryChanged)
        }

        if (contentMode == HomeContentMode.PRODUCTS) {
            item {
                Text(
                    text = "商品列表",
                    modifier = Modifier.padding(vertical = 2.dp),
                    color = UserTheme.colors.textPrimary,
                    fontWeight = FontWeight.Bold,
                    fontSize = AppTypography.section.fontSize,
                )
            }
        }
    }

    // The empty card shows only when nothing is loading or refreshing, there are no products, and
    // either categories exist or an error is set. With no categories and no error, as before any
    // data arrives, nothing is shown.
    if (
        !state.value.isLoading &&
        !state.value.isRefreshing &&
        state.value.products.isEmpty() &&
        (state.value.categories.isNotEmpty() || state.value.errorMessage != null)
    ) {
        item(key = "product_empty") {
            EmptyStateCard(
                title = "暂无商品",
                message = "当前分类暂无商品，请切换其他分类后重试。",
            )
        }
    }

    // The key joins the row's first product id with its index. row.first() requires every row to
    // hold at least one product, and the index keeps keys distinct if two rows start with the same
    // id.
    itemsIndexed(
        items = rows,
        key = { index, row -> "home_product_row_${row.first().id}_$index" },
    ) { index, _ ->
        HomeProductRowContent(rows, { product -> onProductClick(product.id) }, onCartClick).Content(this, index)
    }

    // The footer exists whenever products exist. The when checks isLoadingMore first, so a spinner
    // wins over the end text. If more products remain and none are loading, the footer is an empty
    // box at least 44dp tall.
    if (state.value.products.isNotEmpty()) {
        item(key = "product_load_more") {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 44.dp),
                contentAlignment = Alignment.Center,
            ) {
                when {
                    state.value.isLoadingMore -> {
                        CircularProgressIndicator(
                            modifier = Modifier.size(AppSizes.progressButton),
                            strokeWidth = AppBorders.progress,
                            color = gold,
                        )
                    }

                    !state.value.hasMoreProducts -> {
                        Text(
                            text = "我是有底线的",
                            color = textHint,
                            style = AppTypography.hint,
                        )
                    }
                }
            }
        }
    }

    if (contentMode == HomeContentMode.OVERVIEW) {
        // The condition repeats the empty-card test above term for term, so the filler height
        // allows for the card exactly when it is shown.
        val emptyStateVisible = !state.value.isLoading &&
                !state.value.isRefreshing &&
                state.value.products.isEmpty() &&
                (state.value.categories.isNotEmpty() || state.value.errorMessage != null)
        // Pads the product area so the overview keeps its minimum height.
        val fillerHeight = homeProductAreaFillerHeight(
            minHeight = productAreaMinHeight,
            productCount = state.value.products.size,
            hasSubCategories = state.value.subCategories.isNotEmpty(),
            showEmpty = emptyStateVisible,
        )
        // A filler item is added only for a positive height, so the list never carries a
        // zero-height spacer.
        if (fillerHeight > 0.dp) {
            item(key = "home_products_min_height_filler") {
                Spacer(modifier = Modifier.height(fillerHeight))
            }
        }
    }
}

/**
 * File-level copies of theme colors, used by the load-more footer's spinner and end-of-list text.
 */
private val textHint = AppColors.textHint

private val gold = AppColors.actionGold

/*
 * Builds the home screen's top bar in Compose: a fixed 50dp strip with a tinted menu icon at the
 * start, a centred row of channel tabs and a cart icon at the end, then the search bar and an
 * adjustable gap. It keeps no state of its own. The active tab, the home flag, whether group buy
 * is shown and the cart count all come in as parameters. Every tap goes back out through a
 * callback, so the caller decides navigation and selection.
 */

/**
 * Badge dot colour, taken from the shared theme.
 */
private val PriceRed = AppColors.price

/**
 * Tint for the menu icon, so it follows the theme's primary text colour.
 */
private val TextDark = AppColors.textPrimary

// Top navigation bar: menu icon, channel tabs and cart icon with its badge,
// followed by the search bar.
@Composable
internal fun HomeTopNavBarContent(
    activeTab: HomeTopTab,
    activeHome: Boolean,
    onOpenMenu: () -> Unit,
    onOpenHome: () -> Unit,
    onOpenShop: () -> Unit,
    onOpenFlashSale: () -> Unit,
    onOpenLive: () -> Unit,
    onOpenCustomFactory: () -> Unit,
    onOpenGroupBuy: () -> Unit,
    showGroupBuy: Boolean,
    onOpenSearch: () -> Unit,
    onOpenCart: () -> Unit,
    cartBadgeCount: Int = 0,
    searchBottomSpacing: Dp = AppSpacing.medium,
) {
    // The background comes before statusBarsPadding, so the surface colour also fills the
    // status-bar inset above the content.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(AppColors.surface)
            .statusBarsPadding(),
    ) {
        // A Box lets the menu icon, the tab row and the cart icon each align on their own. The
        // tabs stay centred whatever the icons' widths are.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(50.dp),
        ) {
            Image(
                painter = painterResource(Res.drawable.icon_menu),
                contentDescription = "菜单",
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .padding(start = AppSpacing.large, top = 14.dp)
                    .size(
                        width = AppSizes.drawerMenuIconWidth,
                        height = AppSizes.drawerMenuIconHeight,
                    )
                    .clickable(onClick = onOpenMenu),
                colorFilter = ColorFilter.tint(TextDark),
            )
            // Without group buy, the row wraps its content and sits centred. With group buy, it
            // fills the width less 44dp on each side, which keeps the tabs out of the icon areas,
            // and it scrolls sideways when the six tabs overflow. The -1dp offset nudges the row
            // left.
            Row(
                modifier = Modifier
                    .align(Alignment.Center)
                    .offset(x = (-1).dp)
                    .then(
                        if (showGroupBuy) {
                            Modifier
                                .fillMaxWidth()
                                .padding(horizontal = 44.dp)
                                .horizontalScroll(rememberScrollState())
                        } else {
                            Modifier
                        },
                    ),
                horizontalArrangement = Arrangement.spacedBy(AppSpacing.large, Alignment.CenterHorizontally),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Home is selected by activeHome alone. Shop is selected only when activeHome is
                // false and activeTab is SHOP, so these two are never highlighted together. The
                // remaining tabs look only at activeTab.
                HomeTopTabItem("首页", activeHome, "main_home_channel_home", onOpenHome)
                HomeTopTabItem("购物", !activeHome && activeTab == HomeTopTab.SHOP, "main_home_channel_shopping", onOpenShop)
                HomeTopTabItem("直播", activeTab == HomeTopTab.LIVE, "main_home_channel_live", onOpenLive)
                HomeTopTabItem("秒杀", activeTab == HomeTopTab.FLASH_SALE, "main_home_channel_flash_sale", onOpenFlashSale)
                HomeTopTabItem("定制", activeTab == HomeTopTab.CUSTOM, "main_home_channel_custom", onOpenCustomFactory)
                // The group-buy tab is composed only under the same flag that turns on scrolling
                // and full width above.
                if (showGroupBuy) {
                    HomeTopTabItem("团购", activeTab == HomeTopTab.GROUP_BUY, "home_channel_group_buy", onOpenGroupBuy)
                }
            }
            // A 24dp tap target at the end of the strip that opens the cart through onOpenCart.
            Box(
                modifier = Modifier
                    .align(Alignment.CenterEnd)
                    .padding(end = AppSpacing.large)
                    .size(24.dp)
                    .noRippleClickable(onOpenCart),
                contentAlignment = Alignment.Center,
            ) {
                Image(
                    painter = painterResource(Res.drawable.figma_home_cart_vector),
                    contentDescription = "购物车",
                    modifier = Modifier.size(24.dp),
                )
                // The badge is a plain 8dp dot with no number. Any count of 1 or more shows it,
                // and 0 or a negative count hides it. The offset of 3dp right and 2dp up makes it
                // overhang the icon's top-right corner.
                if (cartBadgeCount > 0) {
                    Box(
                        modifier = Modifier
                            .align(Alignment.TopEnd)
                            .offset(x = 3.dp, y = (-2).dp)
                            .size(8.dp)
                            .background(PriceRed, AppShapes.circle),
                    )
                }
            }
        }
        // The search bar sits under the 50dp strip, and tapping it goes to onOpenSearch.
        SearchBar(onOpenSearch)
        // The gap below the search bar defaults to AppSpacing.medium, and callers can pass another
        // height.
        Spacer(modifier = Modifier.height(searchBottomSpacing))
    }
}

/*
 * Draws the brand section of the home screen as a fixed-height rounded card. A header row pairs
 * the section title with a tappable link that calls the caller's onOpenAll callback. Below it sits
 * a row of at most five logo slots, filled in list order from the given brands. Nothing here holds
 * state, so the card redraws straight from the list it is passed.
 */

/**
 * Private aliases for the theme text colours, so the card's two text colours can be changed in one
 * place.
 */

private val TextGray = AppColors.textSecondary

// Card with a header row and up to five brand logos.
@Composable
internal fun BrandPanel(brands: List<HomeBrand>, onOpenAll: () -> Unit) {
    // Modifier order matters here: the shadow comes before clip so it is drawn outside the rounded
    // bounds, background after clip gets the rounded corners, and padding last insets the content.
    // The 98dp height is fixed, so taller content is cut off.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .height(98.dp)
            .shadow(
                elevation = AppElevation.raised,
                shape = AppShapes.card,
                ambientColor = Color.Black.copy(alpha = 0.04f),
                spotColor = Color.Black.copy(alpha = 0.04f)
            )
            .clip(AppShapes.card)
            .background(AppColors.surface)
            .padding(
                start = AppSpacing.large,
                top = AppSpacing.large,
                end = AppSpacing.large,
                bottom = AppSpacing.medium
            ),
        verticalArrangement = Arrangement.spacedBy(AppSpacing.small)
    ) {
        // The offset nudges the header up 2dp when drawn without changing its measured layout
        // space.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .offset(y = (-2).dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                "入驻品牌",
                color = TextDark,
                style = AppTypography.sectionTitle,
                fontWeight = FontWeight.Bold
            )
            // The link is drawn without a ripple and just forwards the tap to onOpenAll.
            Text(
                "全部品牌 >",
                color = TextGray,
                style = AppTypography.assistLabel,
                modifier = Modifier.noRippleClickable(onOpenAll)
            )
        }

        // SpaceBetween spreads the slots edge to edge, so five logos span the full width. A single
        // logo sits at the start.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .offset(y = (-5).dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // take(5) drops any brands past the fifth. An empty list leaves this row blank while
            // the card keeps its height.
            brands.take(5).forEach { brand ->
                Box(
                    modifier = Modifier
                        .width(56.dp)
                        .height(40.dp)
                        .clip(AppShapes.tag)
                        .background(AppColors.surface),
                    contentAlignment = Alignment.Center
                ) {
                    // A blank logoUrl leaves an empty surface-coloured slot. The slot still keeps
                    // its 56dp width, so the spacing of the other logos is unchanged.
                    if (brand.logoUrl.isNotBlank()) {
                        // Crop scales the image to cover the whole 56x40dp slot and trims any
                        // overflow to the clipped tag shape.
                        AsyncImage(
                            model = rememberCachedUrlImage(brand.logoUrl),
                            contentDescription = brand.name,
                            modifier = Modifier.fillMaxSize(),
                            contentScale = ContentScale.Crop
                        )
                    }
                }
            }
        }
    }
}

// Plain sections of the overview: a one-line activity notice, the brand and gold-bar promotion
// strips, the shop's trust line, the brand header of the product mode and the empty-product card.
@Composable
private fun ActivityMarquee() {
    HomeNoticeStrip("金价实时更新 · 品牌好物限时优惠 · 金条回购、提金一站办理")
}

@Composable
private fun BrandPromoBanner() {
    HomeNoticeStrip("品牌直供 · 正品保障")
}

@Composable
private fun GoldBarPromoBanner() {
    HomeNoticeStrip("投资金条 · 按实时金价计价")
}

@Composable
private fun SocialProofCard() {
    HomeNoticeStrip("已有众多用户在这里选购黄金珠宝")
}

@Composable
private fun BrandHeader() {
    Text(
        text = "品牌好物",
        modifier = Modifier.fillMaxWidth().statusBarsPadding().padding(AppSpacing.large),
        color = TextDark,
        fontWeight = FontWeight.Bold,
        style = AppTypography.sectionTitle,
    )
}

@Composable
private fun EmptyStateCard(title: String, message: String) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = AppSpacing.small)
            .clip(AppShapes.card)
            .background(AppColors.surface)
            .padding(AppSpacing.large),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(text = title, color = TextDark, style = AppTypography.sectionTitle, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(AppSpacing.small))
        Text(text = message, color = TextGray, style = AppTypography.hint)
    }
}

@Composable
private fun HomeNoticeStrip(text: String) {
    Text(
        text = text,
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = AppSpacing.small, vertical = AppSpacing.tiny)
            .clip(AppShapes.card)
            .background(AppColors.surface)
            .padding(horizontal = AppSpacing.large, vertical = AppSpacing.small),
        color = TextGray,
        maxLines = 1,
        style = AppTypography.hint,
    )
}
