/*
 * Renders one row of product cells in a lazy list, choosing currency text and buy-action
 * visibility from the selected category, then spacing it from the following row.
 */
package com.garderex.userapp.feature.beimall

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import com.garderex.userapp.core.ui.theme.AppSpacing

@Composable
private fun LazyItemScope.BeiMallProductRowItem(
    index: Int,
    items: List<*>,
    productRows: List<*>,
    viewModel: BeiMallViewModel,
    stateDelegate: State<BeiMallState>,
) {
    // Each entry of items must itself be a list of cells, or this cast fails.
    val row = items[index] as List<*>
    val state = stateDelegate.value
    val selectedCategoryId = state.selectedCategoryId
    // Category 829 is priced in 金珠, every other category in 贝币
    val assetCurrencyText = if (selectedCategoryId == 829L) "金珠" else "贝币"
    // Categories the view model lists for direct exchange get no buy action.
    val showBuyAction = selectedCategoryId !in BeiMallViewModel.DIRECT_EXCHANGE_CATEGORY_IDS
    val openProduct = remember(viewModel) { OpenProductHandler(viewModel) }
    ProductRow(
        cells = row,
        assetCurrencyText = assetCurrencyText,
        showBuyAction = showBuyAction,
        onOpenProduct = openProduct,
    )
    // With three rows, lastIndex is 2, so rows 0 and 1 get a spacer and the last gets none.
    if (index < productRows.lastIndex) {
        Spacer(Modifier.height(AppSpacing.small))
    }
}
