/*
 * Events sent to the mine screen's handler: loading, refreshing, and showing or dismissing a
 * selected medal.
 */
package com.garderex.userapp.feature.mine

import com.garderex.userapp.core.mvi.UiEvent
import com.garderex.userapp.domain.model.Medal

sealed interface MineEvent : UiEvent {
    data object Load : MineEvent
    data object Refresh : MineEvent
    data class ShowMedal(val medal: Medal) : MineEvent
    data object DismissMedal : MineEvent
}
