/*
 * One-off ranking outcomes.
 */
package com.garderex.userapp.feature.ranking

import com.garderex.userapp.core.mvi.UiEffect

/**
 * Sealed, so a when over RankingEffect needs only ShowToast and its message.
 */
sealed interface RankingEffect : UiEffect {
    data class ShowToast(val message: String) : RankingEffect
}
