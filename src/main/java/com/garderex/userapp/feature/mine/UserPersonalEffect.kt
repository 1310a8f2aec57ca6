/*
 * Marks one-off signals for the personal page: a toast message, a submitted report, or a blocked
 * user.
 */
package com.garderex.userapp.feature.mine

import com.garderex.userapp.core.mvi.UiEffect

sealed interface UserPersonalEffect : UiEffect {
    data class ShowToast(val message: String) : UserPersonalEffect
    data object ReportSubmitted : UserPersonalEffect
    data object UserBlocked : UserPersonalEffect
}
