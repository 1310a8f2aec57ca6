/*
 * User actions on the blocked list: reload it, or unblock one user by id.
 */
package com.garderex.userapp.feature.mine

import com.garderex.userapp.core.mvi.UiEvent

sealed interface BlockedUsersEvent : UiEvent {
    data object Refresh : BlockedUsersEvent
    data class Unblock(val userId: Long) : BlockedUsersEvent
}
