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

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.garderex.userapp.core.ui.theme.AppBorders
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppSizes
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography
import com.garderex.userapp.core.ui.theme.UserTheme
import com.garderex.userapp.domain.model.HomeProduct

// Content of the home screen's lazy column: the overview sections (or the brand header
// in product mode), the sub-category and product rows, and the load-more and filler items.
private fun LazyListScope.HomeListContent(
    contentMode: HomeContentMode,
    rows: List<List<HomeProduct>>,
    productAreaMinHeight: Dp,
    state: State<HomeState>,
    onBannerClick: (String, String) -> Unit,
    onSearchClick: () -> Unit,
    onBrandClick: () -> Unit,
    model: HomeViewModel,
    onGoldBarClick: (String) -> Unit,
    onGoldBarMoreClick: () -> Unit,
    actions: HomeUiActions,
    onSubCategoryChanged: () -> Unit,
    onProductClick: (HomeProduct) -> Unit,
    onCartClick: (HomeProduct) -> Unit,
) {
    // Sections here appear in overview mode only; the brand and gold-bar promo banners are added
    // only together with their non-empty lists.
    if (contentMode == HomeContentMode.OVERVIEW) {
        if (state.value.banners.isNotEmpty()) {
            item {
                HomeBannerItem(onBannerClick, state)
            }
        }

        item {
            HomeEntryItem(onSearchClick, state)
        }

        item {
            ActivityMarquee()
        }

        if (state.value.brands.isNotEmpty()) {
            item {
                HomeBrandItem(onBrandClick, state)
            }

            item {
                BrandPromoBanner()
            }
        }

        if (state.value.goldBarCategories.isNotEmpty()) {
            item {
                HomeGoldBarItem(model, onGoldBarClick, onGoldBarMoreClick, state)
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
                    onOpenRecharge = actions.onOpenRecharge,
                    onOpenRecycle = actions.onOpenRecycle,
                    onOpenExtract = actions.onOpenExtract,
                    onOpenBeiMall = actions.onOpenBeiMall,
                    onOpenMembership = actions.onOpenMembership,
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
            HomeSubCategoryItem(model, onSubCategoryChanged, state)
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
    ) { _, row ->
        ProductRowItem(
            products = row,
            onProductClick = onProductClick,
            onCartClick = onCartClick,
        )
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
