package com.garderex.userapp.feature.lockprice

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.domain.model.LockPriceOrder

/**
 * Draws the lazy-list item at index from items. The cancel callback is remembered keyed on the
 * view model and that order, so recomposition passes LockOrderItem the same callback instance
 * until either key changes. A different order at that index gets a new callback.
 */
private class LockOrderItemContent(
    private val items: List<LockPriceOrder>,
    private val viewModel: LockPriceViewModel,
) {
    // One order row followed by a small gap
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val rememberedOrder = items[index]
        val rememberedCancelAction = remember(viewModel, rememberedOrder) { CancelLockOrderAction(viewModel, rememberedOrder) }
        LockOrderItem(order = rememberedOrder, onCancel = rememberedCancelAction)
        Spacer(modifier = Modifier.height(AppSpacing.small))
    }
}
