/*
 * Turns a list index into a key by applying the key function to items[index].
 */
package com.garderex.userapp.feature.coupon

import com.garderex.userapp.domain.model.Coupon

private class CouponListKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Coupon>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
