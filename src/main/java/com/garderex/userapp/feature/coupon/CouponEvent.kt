/*
 * Lists the user actions the coupon feature accepts: claiming a coupon by id, loading available or
 * own coupons, paging, refreshing, retrying and switching tabs.
 */
package com.garderex.userapp.feature.coupon

import com.garderex.userapp.core.mvi.UiEvent

sealed interface CouponEvent : UiEvent {
    data class Claim(val couponId: Long) : CouponEvent

    data object LoadAvailable : CouponEvent

    data object LoadMore : CouponEvent

    data object LoadMyCoupons : CouponEvent

    data object Refresh : CouponEvent

    data object Retry : CouponEvent

    data class SwitchTab(val tab: CouponTab) : CouponEvent
}
