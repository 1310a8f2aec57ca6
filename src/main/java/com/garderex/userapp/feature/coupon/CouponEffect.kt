/*
 * Defines one-off coupon effects: a successful claim carrying the coupon name, and an error
 * message to show.
 */
package com.garderex.userapp.feature.coupon

import com.garderex.userapp.core.mvi.UiEffect

sealed interface CouponEffect : UiEffect {
    data class ClaimSuccess(val couponName: String) : CouponEffect

    data class ShowError(val message: String) : CouponEffect
}
