/*
 * Adapts a per-order content-type function to the index-based form that lazy lists use.
 */
package com.garderex.userapp.feature.wallet

import com.garderex.userapp.domain.model.WithdrawOrder

internal class PickupOrderListContentTypeWrapper(
    private val contentType: (WithdrawOrder) -> Any?,
    private val items: List<WithdrawOrder>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
