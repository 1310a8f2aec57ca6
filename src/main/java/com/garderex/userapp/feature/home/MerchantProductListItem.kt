/*
 * Draws one row of the merchant product grid, where each entry of items is a list of products.
 * Every product becomes an equal-weight card that reports its id on click. All rows get start, end
 * and between-card insets, and every row but the first also gets a top inset.
 */
package com.garderex.userapp.feature.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.garderex.userapp.domain.model.HomeProduct

internal class MerchantProductListItem(
    private val items: List<Any>,
    private val onProductClick: (Long) -> Unit,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // An entry that is not a List throws ClassCastException here; the element type is not
        // checked by this cast.
        val rowItems = items[index] as List<HomeProduct>
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(
                    start = MerchantContentInset,
                    top = if (index == 0) 0.dp else MerchantContentInset,
                    end = MerchantContentInset,
                    bottom = 0.dp,
                ),
            horizontalArrangement = Arrangement.spacedBy(MerchantContentInset),
        ) {
            rowItems.forEach { product ->
                MerchantProductCard(
                    product = product,
                    onClick = { onProductClick(product.id) },
                    modifier = Modifier.weight(1f),
                )
            }
            // A lone card is paired with an equal-weight spacer, so it takes half the row rather
            // than the full width.
            if (rowItems.size == 1) {
                Spacer(modifier = Modifier.weight(1f))
            }
        }
    }
}
