/*
 * Draws the coupon at a lazy list index as a CouponTicket, giving every ticket the same
 * onUseCoupon callback.
 */
package com.garderex.userapp.feature.coupon

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.garderex.userapp.domain.model.Coupon

private class CouponListItemContent(
    private val items: List<Coupon>,
    private val onUseCoupon: (Coupon) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within the captured items list.
        val coupon = items[index]
        CouponTicket(coupon = coupon, onUseCoupon = onUseCoupon)
    }
}
