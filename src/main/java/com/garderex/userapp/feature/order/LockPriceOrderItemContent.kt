/*
 * Renders the lock-price order at a given list position as a LockPriceCenterCard, passing the
 * submit callback through unchanged.
 */
package com.garderex.userapp.feature.order

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.garderex.userapp.domain.model.LockPriceCenterOrder

class LockPriceOrderItemContent(
    private val items: List<LockPriceCenterOrder>,
    private val onGoSubmit: (LockPriceCenterOrder) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // An index outside items throws IndexOutOfBoundsException.
        val order = items[index]
        LockPriceCenterCard(
            order = order,
            onGoSubmit = onGoSubmit
        )
    }
}
