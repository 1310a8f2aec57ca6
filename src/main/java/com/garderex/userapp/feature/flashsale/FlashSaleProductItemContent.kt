/*
 * Renders the lazy-list row at a given index as a product card. It reads the card policy to decide
 * whether sales progress shows and whether the card can be clicked.
 */
package com.garderex.userapp.feature.flashsale

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.garderex.userapp.domain.model.FlashSaleProduct

private class FlashSaleProductItemContent(
    private val items: List<FlashSaleProduct>,
    private val cardPolicy: FlashSaleProductCardPolicy,
    private val viewModel: FlashSaleViewModel
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val product = items[index]
        // When detail is disabled, onClick is null. Otherwise, remember keyed on viewModel and
        // product keeps the same action across recompositions and rebuilds it only when either one
        // changes.
        val detailAction = when {
            !cardPolicy.detailEnabled -> null
            else -> remember(viewModel, product) {
                FlashSaleOpenDetailAction(viewModel, product)
            }
        }
        FlashSaleProductCard(
            product = product,
            showSalesProgress = cardPolicy.showSalesProgress,
            onClick = detailAction
        )
    }
}
