/*
 * One-shot effects of the live-activity screen: a short message shown in a snackbar.
 */
package com.garderex.userapp.feature.live

import com.garderex.userapp.core.mvi.UiEffect

sealed interface LiveActivityEffect : UiEffect {
    data class ShowToast(val message: String) : LiveActivityEffect
}
