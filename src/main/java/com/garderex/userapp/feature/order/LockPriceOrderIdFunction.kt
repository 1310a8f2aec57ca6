/*
 * Key function that maps a lock-price order to the string returned by lockPriceOrderStableId.
 */
package com.garderex.userapp.feature.order

import com.garderex.userapp.domain.model.LockPriceCenterOrder

internal object LockPriceOrderIdFunction : Function1<LockPriceCenterOrder, String> {
    override fun invoke(
        order: LockPriceCenterOrder,
    ): String = lockPriceOrderStableId(order)
}
