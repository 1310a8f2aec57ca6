/*
 * Renders one gold bar cart row of a lazy list by index. It finds whether the item is selected and
 * estimates its price from the item's metal type, then passes remembered per-item callbacks to the
 * row.
 */
package com.garderex.userapp.feature.cart

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.garderex.userapp.domain.model.GoldBarCartItem

private class GoldBarCartItemContent(
    private val items: List<GoldBarCartItem>,
    private val selected: Set<Long>,
    private val manageMode: Boolean,
    private val goldPricePerGram: (Int) -> Double,
    private val onToggleSelect: (Long) -> Unit,
    private val onIncrease: (Long) -> Unit,
    private val onDecrease: (Long) -> Unit,
) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        val item = items[index]
        val isSelected = item.id in selected
        val metalState = item.metalType
        // The price per gram is looked up by the metal type code on every composition of the
        // row.
        val pricePerGram = goldPricePerGram(metalState)
        val estimatedPrice = goldBarLineEstimate(item, pricePerGram)
        GoldBarCartRow(
            item = item,
            isSelected = isSelected,
            manageMode = manageMode,
            estimatedPrice = estimatedPrice,
            onToggleSelect = remember(onToggleSelect, item) { GoldBarCartToggleAction(onToggleSelect, item) },
            onIncrease = remember(onIncrease, item) { GoldBarCartIncreaseAction(onIncrease, item) },
            onDecrease = remember(onDecrease, item) { GoldBarCartDecreaseAction(onDecrease, item) },
        )
    }
}
