/*
 * User events of the my-groups page: the first load, a retry, a pull-to-refresh and a tab switch.
 */
package com.garderex.userapp.feature.message

import com.garderex.userapp.core.mvi.UiEvent

sealed interface MyGroupsEvent : UiEvent {
    data object Load : MyGroupsEvent
    data object Retry : MyGroupsEvent
    data object Refresh : MyGroupsEvent
    data class SelectTab(val tab: MyGroupsTab) : MyGroupsEvent
}
