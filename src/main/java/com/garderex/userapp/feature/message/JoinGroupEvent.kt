/*
 * User actions on the join-group screen: retry, edit the join reason, submit and open the public
 * preview.
 */
package com.garderex.userapp.feature.message

import com.garderex.userapp.core.mvi.UiEvent

sealed interface JoinGroupEvent : UiEvent {
    data object Retry : JoinGroupEvent
    data class ReasonChanged(val value: String) : JoinGroupEvent
    data object Submit : JoinGroupEvent
    data object OpenPublicPreview : JoinGroupEvent
}
