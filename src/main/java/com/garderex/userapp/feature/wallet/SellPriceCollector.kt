/*
 * Collects price updates for one metal into the view model state. It stores the sell price and the
 * recycle adjustment under the metal's key, each divided by 100.
 */
package com.garderex.userapp.feature.wallet

import com.garderex.userapp.domain.model.GoldPrice
import com.garderex.userapp.domain.model.MetalType

import kotlinx.coroutines.flow.FlowCollector

internal class SellPriceCollector(
    private val model: MaterialOperationsViewModel,
    private val metal: MetalType
) : FlowCollector<GoldPrice?> {
    override suspend fun emit(value: GoldPrice?) {
        // A null or stale price is treated as missing, so both values become 0.0. A sellPrice of
        // 45678 becomes 456.78.
        val price = value?.takeUnless(GoldPrice::isStale)
        model.updateState {
            it.copy(
                pricesByKey = it.pricesByKey + (metal.key() to (price?.sellPrice ?: 0L) / 100.0),
                recycleBenefitsByKey = it.recycleBenefitsByKey + (
                    metal.key() to (price?.userRecycleAdjust ?: 0L) / 100.0
                    )
            )
        }
    }
}
