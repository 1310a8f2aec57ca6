package com.garderex.userapp.feature.message

import com.garderex.userapp.core.mvi.UiEffect

/**
 * 智能盯盘预警页单次副作用。
 */
sealed interface MessageGoldAlertEffect : UiEffect
