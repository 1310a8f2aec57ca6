/*
 * One-off talent application outcomes: a toast and the request to verify the real name first.
 */
package com.garderex.userapp.feature.joinus

import com.garderex.userapp.core.mvi.UiEffect

sealed interface TalentApplyEffect : UiEffect {
    data class Toast(val message: String) : TalentApplyEffect
    data object RequireRealName : TalentApplyEffect
}
