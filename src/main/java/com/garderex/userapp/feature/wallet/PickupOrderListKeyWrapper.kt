/*
 * Adapts a per-order key function to the index-based key lookup that lazy lists use.
 */
package com.garderex.userapp.feature.wallet

import com.garderex.userapp.domain.model.WithdrawOrder

internal class PickupOrderListKeyWrapper(
    private val key: (WithdrawOrder) -> Any,
    private val items: List<WithdrawOrder>,
) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
