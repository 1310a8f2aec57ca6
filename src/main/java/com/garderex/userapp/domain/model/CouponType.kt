/*
 * Kinds of coupon benefit.
 */
package com.garderex.userapp.domain.model

/**
 * CASH and FREE_SHIPPING both deduct the fixed amount.
 */
enum class CouponType { DISCOUNT, CASH, FREE_SHIPPING }
