/*
 * One-off mine notes outcome: a toast message.
 */
package com.garderex.userapp.feature.mine

import com.garderex.userapp.core.mvi.UiEffect

sealed interface MineNotesEffect : UiEffect {
    data class ShowToast(val message: String) : MineNotesEffect
}
