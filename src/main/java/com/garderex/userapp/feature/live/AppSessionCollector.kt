/*
 * Forwards each observed Session to the view model, converted to an app session identity or null.
 */
package com.garderex.userapp.feature.live

import com.garderex.userapp.domain.model.Session
import kotlinx.coroutines.flow.FlowCollector

internal class AppSessionCollector(
    private val model: LiveRoomViewModel,
) : FlowCollector<Session> {
    override suspend fun emit(value: Session) {
        model.onAppSessionObserved(model.toAppSessionIdentityOrNull(value))
    }
}
