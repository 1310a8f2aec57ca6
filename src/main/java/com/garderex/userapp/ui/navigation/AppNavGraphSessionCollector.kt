/*
 * Turns each session emission into two updates: the stored current session and a status published
 * to a produceState scope.
 */
package com.garderex.userapp.ui.navigation

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.ProduceStateScope
import com.garderex.userapp.domain.model.Session
import kotlinx.coroutines.flow.FlowCollector

internal class AppNavGraphSessionCollector(
    private val produceScope: ProduceStateScope<SessionStatus>,
    private val currentSession: MutableState<Session?>,
) : FlowCollector<Session?> {
    override suspend fun emit(value: Session?) {
        // The session is stored before the status changes, so readers reacting to the status
        // already see the matching session; null means Unauthenticated.
        currentSession.value = value
        produceScope.value = if (value != null) SessionStatus.Authenticated else SessionStatus.Unauthenticated
    }
}
