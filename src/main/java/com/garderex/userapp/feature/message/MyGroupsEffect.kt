/*
 * One-off effects of the my-groups page: a toast text.
 */
package com.garderex.userapp.feature.message

import com.garderex.userapp.core.mvi.UiEffect

sealed interface MyGroupsEffect : UiEffect {
    val message: String

    data class ShowToast(override val message: String) : MyGroupsEffect
}
