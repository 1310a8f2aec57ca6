/*
 * One-shot effects of the join-group flow: a message to show, a submission signal and a public
 * group to preview.
 */
package com.garderex.userapp.feature.message

import com.garderex.userapp.core.mvi.UiEffect
import com.garderex.userapp.domain.model.GroupChat

sealed interface JoinGroupEffect : UiEffect {
    data class ShowMessage(val message: String) : JoinGroupEffect
    data object Submitted : JoinGroupEffect
    data class PublicPreview(val group: GroupChat) : JoinGroupEffect
}
