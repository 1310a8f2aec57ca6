/*
 * Turns each collected coupon effect into a snackbar: errors show their own message, and a
 * successful claim shows a confirmation naming the coupon.
 */
package com.garderex.userapp.feature.coupon

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.flow.FlowCollector

private class CouponEffectCollector(
    private val snackbar: SnackbarHostState,
) : FlowCollector<CouponEffect> {
    override suspend fun emit(value: CouponEffect) {
        // showSnackbar suspends until the snackbar is dismissed, so effects are shown one at a
        // time in order.
        when (value) {
            is CouponEffect.ShowError -> snackbar.showSnackbar(message = value.message)
            is CouponEffect.ClaimSuccess -> snackbar.showSnackbar(message = "已成功领取「${value.couponName}」")
        }
    }
}
