/*
 * One-off chat UI effects: open a group by its id and name, report an unavailable group, or show a
 * toast message.
 */
package com.garderex.userapp.feature.message

import com.garderex.userapp.core.mvi.UiEffect

sealed interface ChatEffect : UiEffect {
    data class OpenGroup(val groupId: String, val groupName: String) : ChatEffect
    data class GroupUnavailable(val message: String) : ChatEffect
    data class ShowToast(val message: String) : ChatEffect
}
