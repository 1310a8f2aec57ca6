package com.garderex.userapp.feature.groupbuy

import com.garderex.userapp.core.mvi.UiState
import com.garderex.userapp.domain.model.GroupBuyOrder

/**
 * 拼团订单详情 UI 状态。
 */
data class GroupBuyOrderDetailState(
    val order: GroupBuyOrder? = null,
    val loading: Boolean = false,
    val showWeights: Boolean = false,
) : UiState
