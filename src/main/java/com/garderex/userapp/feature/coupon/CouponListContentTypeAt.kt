/*
 * Turns a list index into a content type by applying contentType to items[index]; an out-of-range
 * index throws.
 */
package com.garderex.userapp.feature.coupon

import com.garderex.userapp.domain.model.Coupon

private class CouponListContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Coupon>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
