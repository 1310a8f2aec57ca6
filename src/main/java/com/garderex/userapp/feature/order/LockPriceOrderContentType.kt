/*
 * Adapts a per-order content-type function into an index-based lookup over a fixed list of
 * lock-price orders.
 */
package com.garderex.userapp.feature.order

import com.garderex.userapp.domain.model.LockPriceCenterOrder

class LockPriceOrderContentType(
    private val contentType: (LockPriceCenterOrder) -> Any?,
    private val items: List<LockPriceCenterOrder>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
