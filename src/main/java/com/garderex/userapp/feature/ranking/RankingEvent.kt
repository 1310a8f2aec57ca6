/*
 * Defines the closed set of ranking events: load, load more, refresh.
 */
package com.garderex.userapp.feature.ranking

import com.garderex.userapp.core.mvi.UiEvent

sealed interface RankingEvent : UiEvent {
    data object Load : RankingEvent
    data object LoadMore : RankingEvent
    data object Refresh : RankingEvent
}
