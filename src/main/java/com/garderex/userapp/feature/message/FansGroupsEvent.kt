/*
 * User events for the fans group list: refresh it, or load the next page.
 */
package com.garderex.userapp.feature.message

import com.garderex.userapp.core.mvi.UiEvent

sealed interface FansGroupsEvent : UiEvent {
    data object Refresh : FansGroupsEvent
    data object LoadMore : FansGroupsEvent
}
