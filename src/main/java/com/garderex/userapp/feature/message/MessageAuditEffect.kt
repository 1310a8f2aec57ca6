/*
 * One-off effects of the review-result list: a toast text.
 */
package com.garderex.userapp.feature.message

import com.garderex.userapp.core.mvi.UiEffect

sealed interface MessageAuditEffect : UiEffect {
    data class ShowToast(val message: String) : MessageAuditEffect
}
