/*
 * Adapts a collector of gold-quote identities into a collector of sessions, forwarding each
 * emission as an identity holding that session's user id.
 */
package com.garderex.userapp.core.di

import com.garderex.userapp.data.remote.GoldQuoteIdentity
import com.garderex.userapp.domain.model.Session
import kotlinx.coroutines.flow.FlowCollector

internal class SessionIdentityCollector(
    private val collector: FlowCollector<GoldQuoteIdentity>,
) : FlowCollector<Session?> {
    override suspend fun emit(value: Session?) {
        // A null session is still forwarded, as an identity with a null user id.
        collector.emit(GoldQuoteIdentity(value?.userId))
    }
}
