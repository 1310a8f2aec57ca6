/*
 * One-off effects of the message centre: a toast text.
 */
package com.garderex.userapp.feature.message

import com.garderex.userapp.core.mvi.UiEffect

sealed interface MessageEffect : UiEffect {
    data class ShowToast(val message: String) : MessageEffect
}
