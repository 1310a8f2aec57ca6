/*
 * Events for the mine notes list: initial load, two refresh variants, paging further, and
 * switching tabs.
 */
package com.garderex.userapp.feature.mine

import com.garderex.userapp.core.mvi.UiEvent

sealed interface MineNotesEvent : UiEvent {
    data object Load : MineNotesEvent
    data object Refresh : MineNotesEvent
    data object PullRefresh : MineNotesEvent
    data object LoadMore : MineNotesEvent
    data class SelectTab(val tab: MineNoteTab) : MineNotesEvent
}
