/*
 * Key function that maps a factory order to the string returned by factoryOrderStableId.
 */
package com.garderex.userapp.feature.order

import com.garderex.userapp.domain.model.FactoryCenterOrder

internal object FactoryOrderIdFunction : Function1<FactoryCenterOrder, String> {
    override fun invoke(
        order: FactoryCenterOrder,
    ): String = factoryOrderStableId(order)
}
