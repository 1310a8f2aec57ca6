/*
 * One-off blocked users outcomes.
 */
package com.garderex.userapp.feature.mine

import com.garderex.userapp.core.mvi.UiEffect

sealed interface BlockedUsersEffect : UiEffect {
    data class ShowToast(val message: String) : BlockedUsersEffect
}
