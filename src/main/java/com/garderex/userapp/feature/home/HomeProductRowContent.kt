/*
 * Renders one row of a lazy home product list. The caller passes the item index, and that index's
 * inner list is laid out as equal-width cards. Card taps go to the product callback and merchant
 * taps go to the merchant callback.
 */
package com.garderex.userapp.feature.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.domain.model.HomeProduct

class HomeProductRowContent(
    private val items: List<List<HomeProduct>>,
    private val onProductDetail: (HomeProduct) -> Unit,
    private val onMerchantDetail: (Long) -> Unit,
) {
    @Composable
    fun Content(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or this throws IndexOutOfBoundsException. An empty
        // inner list yields an empty padded row.
        val rowProducts = items[index]
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = AppSpacing.small)
                .padding(bottom = AppSpacing.small),
            horizontalArrangement = Arrangement.spacedBy(AppSpacing.small),
        ) {
            for (product in rowProducts) {
                // Each card gets weight 1, so two products split the width evenly after the
                // spacing gap.
                Box(modifier = Modifier.weight(1f)) {
                    HomeProductCard(product, { onProductDetail(product) }, onMerchantDetail, true)
                }
            }
            // A lone product keeps half the row width.
            if (rowProducts.size == 1) Spacer(modifier = Modifier.weight(1f))
        }
    }
}
