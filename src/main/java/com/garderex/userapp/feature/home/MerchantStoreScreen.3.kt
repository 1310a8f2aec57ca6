/*
 * Renders a merchant store's products as a lazy column with exactly one body: a centred spinner, a
 * status panel, or product tiles two to a row followed by a footer. Flags on MerchantStoreState
 * choose the body, and the products argument supplies the tiles. A tap reports the tile's id
 * through onProductClick, and the retry action on an error goes through onRefresh. Every branch
 * ends with a spacer sized to the navigation bar inset.
 */
package com.garderex.userapp.feature.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsBottomHeight
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.garderex.userapp.core.ui.CommonStatusContent
import com.garderex.userapp.core.ui.CommonStatusType
import com.garderex.userapp.core.ui.inferCommonStatusType
import com.garderex.userapp.core.ui.theme.AppBorders
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppSizes
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography
import com.garderex.userapp.domain.model.HomeProduct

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
                    message = state.error,
                    showAction = state.error != null,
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
                    modifier = Modifier.padding(horizontal = AppSpacing.screenHorizontal, vertical = 5.dp),
                    horizontalArrangement = Arrangement.spacedBy(AppSpacing.compact)
                ) {
                    // Each tile takes weight 1, so two tiles split the row equally. A product
                    // whose id is null does nothing when tapped.
                    row.forEach { product ->
                        ProductTile(
                            product = product,
                            modifier = Modifier.weight(1f),
                            onClick = { product.id?.let(onProductClick) }
                        )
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
