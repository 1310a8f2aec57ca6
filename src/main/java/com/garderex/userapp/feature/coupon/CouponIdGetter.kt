/*
 * Property reference to Coupon's id whose get casts the receiver to Coupon and returns its id.
 */
package com.garderex.userapp.feature.coupon

import com.garderex.userapp.domain.model.Coupon
import kotlin.jvm.internal.PropertyReference1Impl

private object CouponIdGetter : PropertyReference1Impl(
    Coupon::class.java, "id", "getId()J", 0
) {
    override fun get(receiver: Any?): Any? = (receiver as Coupon).id
}
