package com.garderex.userapp.feature.message

import com.garderex.userapp.core.mvi.UiState
import com.garderex.userapp.domain.model.GoldAlert

/**
 * 智能盯盘预警页状态。
 */
data class MessageGoldAlertState(
    val alerts: List<GoldAlert> = emptyList(),
    val loading: Boolean = false,
    val refreshing: Boolean = false,
    val error: String? = null
) : UiState
