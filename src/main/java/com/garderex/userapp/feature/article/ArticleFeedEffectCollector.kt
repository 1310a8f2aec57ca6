/*
 * Collects one-off feed effects and shows each toast message as a snackbar. Emit suspends until
 * that snackbar is dismissed, so later effects wait their turn.
 */
package com.garderex.userapp.feature.article

import androidx.compose.material3.SnackbarHostState

import kotlinx.coroutines.flow.FlowCollector

internal class ArticleFeedEffectCollector(
    private val snackbarHostState: SnackbarHostState,
) : FlowCollector<ArticleFeedEffect> {
    override suspend fun emit(effect: ArticleFeedEffect) {
        when (effect) {
            is ArticleFeedEffect.ShowToast -> snackbarHostState.showSnackbar(effect.message)
        }
    }
}
