/*
 * One-off recommender outcomes: a toast and text to copy to the clipboard.
 */
package com.garderex.userapp.feature.joinus

import com.garderex.userapp.core.mvi.UiEffect

sealed interface RecommenderEffect : UiEffect {
    data class ShowToast(val message: String) : RecommenderEffect
    data class Copy(val text: String) : RecommenderEffect
}
