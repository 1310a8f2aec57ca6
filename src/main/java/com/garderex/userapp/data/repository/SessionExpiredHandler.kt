/*
 * Handles an expired session by clearing the stored session on the IO dispatcher, then dropping
 * the cached token, then announcing expiry on the auth event bus. The steps always run in that
 * order, so listeners see the event only after local state is gone.
 */
package com.garderex.userapp.data.repository

import com.garderex.userapp.core.database.DbLogger
import com.garderex.userapp.core.database.DbResult
import com.garderex.userapp.core.database.NoOpDbLogger
import com.garderex.userapp.core.network.AuthEventBus
import com.garderex.userapp.core.network.SessionExpiredNotifier
import com.garderex.userapp.core.util.DispatcherProvider
import com.garderex.userapp.data.local.SessionDao
import kotlinx.coroutines.withContext

class SessionExpiredHandler(
    private val sessionDao: SessionDao,
    private val eventBus: AuthEventBus,
    private val dispatchers: DispatcherProvider,
    private val logger: DbLogger = NoOpDbLogger,
    private val tokenStore: SessionTokenStore? = null,
) : SessionExpiredNotifier {
    override suspend fun onSessionExpired() {
        // A failed clear is only logged; the token is dropped and the event is sent either way.
        try {
            // The DAO call is moved off the caller's dispatcher, and this function suspends until
            // the clear finishes or throws.
            withContext(dispatchers.io) {
                sessionDao.clearSession()
            }
            DbResult.Success(Unit)
        } catch (e: Throwable) {
            logger.logFailure("clearSession(sessionExpired)", e)
            DbResult.Failure(e)
        }

        // With a token store, accessToken() returns null immediately, without waiting for any
        // session observation to catch up; without one, this step is skipped.
        tokenStore?.updateToken(token = null)
        eventBus.onSessionExpired()
    }
}
