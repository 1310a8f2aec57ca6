/*
 * One-off effects of the message-notice list: a toast text, or leaving the page.
 */
package com.garderex.userapp.feature.message

import com.garderex.userapp.core.mvi.UiEffect

sealed interface MessageNoticeEffect : UiEffect {
    data class ShowToast(val message: String) : MessageNoticeEffect
    data object Back : MessageNoticeEffect
}
