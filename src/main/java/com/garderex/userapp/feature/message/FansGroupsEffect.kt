/*
 * One-off effects of the fans-group list: a message text to show.
 */
package com.garderex.userapp.feature.message

import com.garderex.userapp.core.mvi.UiEffect

sealed interface FansGroupsEffect : UiEffect {
    data class Message(val text: String) : FansGroupsEffect
}
