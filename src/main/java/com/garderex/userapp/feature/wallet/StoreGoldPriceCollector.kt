/*
 * Writes each emitted gold price's formatted sellPrice into state as goldRecyclePrice.
 */
package com.garderex.userapp.feature.wallet

import com.garderex.userapp.domain.model.GoldPrice
import kotlinx.coroutines.flow.FlowCollector

internal class StoreGoldPriceCollector(
    private val viewModel: StoreGoldViewModel,
) : FlowCollector<GoldPrice?> {
    override suspend fun emit(price: GoldPrice?) {
        val cent = price?.let { it.sellPrice.formatYuan() }
        // A null price, or formatted text that doesn't parse as a number, yields 0.0.
        val yuan = cent?.toDoubleOrNull() ?: 0.0
        viewModel.updateState { copy(goldRecyclePrice = yuan) }
    }
}
