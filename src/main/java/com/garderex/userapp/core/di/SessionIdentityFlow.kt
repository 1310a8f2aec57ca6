/*
 * Maps a session flow to a gold-quote identity flow by collecting the source through
 * SessionIdentityCollector, so each session emits exactly one identity.
 */
package com.garderex.userapp.core.di

import com.garderex.userapp.data.remote.GoldQuoteIdentity
import com.garderex.userapp.domain.model.Session
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class SessionIdentityFlow(
    private val flow: Flow<Session?>,
) : Flow<GoldQuoteIdentity> {
    override suspend fun collect(collector: FlowCollector<GoldQuoteIdentity>) {
        // Each call to collect starts a fresh collection of the source flow.
        flow.collect(SessionIdentityCollector(collector))
    }
}
