/*
 * Key function that ignores its argument and always returns null.
 */
package com.garderex.userapp.feature.coupon

private object CouponListNullKey : (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? = null
}
