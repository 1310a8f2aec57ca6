/*
 * User actions on the create-group screen: edits to the name and introduction, a new avatar image
 * source, and the request to submit.
 */
package com.garderex.userapp.feature.message

import com.garderex.userapp.core.mvi.UiEvent
import com.garderex.userapp.core.platform.AvatarImageSource

sealed interface CreateGroupEvent : UiEvent {
    data class NameChanged(val value: String) : CreateGroupEvent
    data class IntroductionChanged(val value: String) : CreateGroupEvent
    data class ChangeAvatar(val source: AvatarImageSource) : CreateGroupEvent
    data object Submit : CreateGroupEvent
}
