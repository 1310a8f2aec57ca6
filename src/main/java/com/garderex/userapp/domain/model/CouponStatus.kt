/*
 * Lifecycle states of a coupon.
 */
package com.garderex.userapp.domain.model

/**
 * Only AVAILABLE passes isCouponApplicable.
 */
enum class CouponStatus { AVAILABLE, USED, EXPIRED }
