/*
 * Caches the current session token in memory so accessToken() can answer synchronously. start()
 * mirrors the DAO's session stream into the cache until its Job is cancelled, updateToken writes
 * it directly, and tokenFlow exposes it read-only.
 */
package com.garderex.userapp.data.repository

import com.garderex.userapp.core.network.TokenProvider
import com.garderex.userapp.data.local.SessionDao
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class SessionTokenStore(
    private val sessionDao: SessionDao,
) : TokenProvider {
    private val cachedToken = MutableStateFlow<String?>(null)

    val tokenFlow: StateFlow<String?> = cachedToken.asStateFlow()

    fun start(scope: CoroutineScope): Job =
        scope.launch {
            sessionDao.observeSession().collect { session ->
                cachedToken.value = session?.token
            }
        }

    fun updateToken(token: String?) {
        // Blank input counts as no token: both "" and "  " are stored as null.
        cachedToken.value = token?.takeIf { it.isNotBlank() }
    }

    override fun accessToken(): String? = cachedToken.value
}
