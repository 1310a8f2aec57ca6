/*
 * One-off effects of the metal operations (transfer, sell, exchange): a message, a completed
 * operation with its success text, and the real-name prompt.
 */
package com.garderex.userapp.feature.wallet

import com.garderex.userapp.core.mvi.UiEffect

sealed interface MaterialOperationsEffect : UiEffect {
    data class Message(val value: String) : MaterialOperationsEffect
    data class Completed(val value: String) : MaterialOperationsEffect
    data object RequireRealName : MaterialOperationsEffect
}
