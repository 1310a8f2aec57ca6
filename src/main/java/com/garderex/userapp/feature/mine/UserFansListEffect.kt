/*
 * One-off follow/fans list outcomes.
 */
package com.garderex.userapp.feature.mine

import com.garderex.userapp.core.mvi.UiEffect

/**
 * The follow and fans list has only this toast effect, carrying one message string.
 */
sealed interface UserFansListEffect : UiEffect {
    data class ShowToast(val message: String) : UserFansListEffect
}
