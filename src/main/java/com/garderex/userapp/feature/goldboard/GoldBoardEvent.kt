/*
 * Events the gold board screen sends to its view model: load, leave, show a chart for a metal and
 * period, and hide the chart.
 */
package com.garderex.userapp.feature.goldboard

import com.garderex.userapp.core.mvi.UiEvent

sealed interface GoldBoardEvent : UiEvent {
    data object Load : GoldBoardEvent
    data object Leave : GoldBoardEvent
    data class SelectChart(val metal: String, val period: String) : GoldBoardEvent
    data object HideChart : GoldBoardEvent
}
