/*
 * A Boolean FlowCollector that acts as a one-way latch on the shared state.
 */
package com.garderex.userapp.feature.ranking

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.flow.FlowCollector

// Marks the list as scrolled by the user once a scroll is reported.
internal class RankingListScrollCollector(
    private val hasUserScrolled: MutableState<Boolean>
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        // False values are ignored, so the flag never resets here.
        if (value) hasUserScrolled.value = true
    }
}
