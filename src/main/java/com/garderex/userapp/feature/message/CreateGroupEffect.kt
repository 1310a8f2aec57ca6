/*
 * One-shot results of group creation: either a toast message to show, or the target of the newly
 * created group.
 */
package com.garderex.userapp.feature.message

import com.garderex.userapp.core.im.ImTarget
import com.garderex.userapp.core.mvi.UiEffect

sealed interface CreateGroupEffect : UiEffect {
    data class ShowToast(val message: String) : CreateGroupEffect
    data class Created(val target: ImTarget) : CreateGroupEffect
}
