/*
 * One-shot effects of the live list: open a room by id, or show an error.
 */
package com.garderex.userapp.feature.live

import com.garderex.userapp.core.mvi.UiEffect

sealed interface LiveListEffect : UiEffect {
    data class NavigateToRoom(val roomId: Long) : LiveListEffect
    data class ShowError(val message: String) : LiveListEffect
}
