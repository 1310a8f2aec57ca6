/*
 * Immutable snapshot of the coupon screen: two paged coupon lists, the selected tab, loading
 * flags, the coupon being claimed and error texts.
 */
package com.garderex.userapp.feature.coupon

import com.garderex.userapp.core.mvi.UiState
import com.garderex.userapp.domain.model.Coupon

data class CouponState(
    val availableCoupons: List<Coupon> = emptyList(),
    val myCoupons: List<Coupon> = emptyList(),
    val selectedTab: CouponTab = CouponTab.AVAILABLE,
    val isLoading: Boolean = false,
    val isRefreshing: Boolean = false,
    val isLoadingMore: Boolean = false,
    val availablePage: Int = 0,
    val availableHasMore: Boolean = true,
    val myCouponsPage: Int = 0,
    val myCouponsHasMore: Boolean = true,
    val claimingCouponId: Long? = null,
    val error: String? = null,
    val loadMoreError: String? = null,
) : UiState
