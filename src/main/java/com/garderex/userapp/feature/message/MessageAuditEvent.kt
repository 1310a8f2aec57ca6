/*
 * Defines the stateless user intents a message audit screen can raise: initial load, refresh,
 * paging and retry.
 */
package com.garderex.userapp.feature.message

import com.garderex.userapp.core.mvi.UiEvent

sealed interface MessageAuditEvent : UiEvent {
    data object Load : MessageAuditEvent
    data object Refresh : MessageAuditEvent
    data object LoadMore : MessageAuditEvent
    data object Retry : MessageAuditEvent
}
