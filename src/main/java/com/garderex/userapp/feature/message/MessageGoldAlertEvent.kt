/*
 * The alert ViewModel handles three intents: a first load, a refresh and a retry after failure.
 */
package com.garderex.userapp.feature.message

import com.garderex.userapp.core.mvi.UiEvent

/**
 * 智能盯盘预警页 Intent。
 */
sealed interface MessageGoldAlertEvent : UiEvent {
    data object Load : MessageGoldAlertEvent
    data object Refresh : MessageGoldAlertEvent
    data object Retry : MessageGoldAlertEvent
}
