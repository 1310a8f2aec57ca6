/*
 * Picks which of the two coupon lists is shown; CouponState starts on AVAILABLE.
 */
package com.garderex.userapp.feature.coupon

enum class CouponTab { AVAILABLE, MY }
