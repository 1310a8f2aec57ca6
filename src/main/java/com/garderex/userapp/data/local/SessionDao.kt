/*
 * Turns a stored session row into a Session only when the supplied token is non-null and not
 * blank.
 */
package com.garderex.userapp.data.local

import com.garderex.userapp.domain.model.Session
import com.garderex.userapp.core.database.asOneOrNullFlow
import com.garderex.userapp.core.platform.SecureTokenStorage
import com.garderex.userapp.core.platform.SecureTokenStorageException
import com.garderex.userapp.core.util.AppLog
import com.garderex.userapp.core.util.DispatcherProvider
import com.garderex.userapp.core.util.currentTimeMillis
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.transformLatest

fun SessionEntity.toDomain(token: String?): Session? = token
    ?.takeIf { it.isNotBlank() }
    ?.let { Session(token = it, userId = userId, nickName = nickName, phone = phone) }

const val SESSION_RECONCILE_GRACE_MILLIS = 250L
const val SESSION_VALIDITY_MILLIS = 30L * 24 * 60 * 60 * 1000

/*
 * Keeps the signed-in session as two halves that must agree: user metadata in the session table
 * and the token in secure storage. Every read goes through reconcileSession. It drops a half that
 * has no partner, gives an expiry to rows that lack one, and clears sessions that have expired.
 * saveSession and clearSession raise sessionMutationInProgress while they run, so observeSession
 * emits nothing mid-write. Once clearSession starts, sessionEnabled makes both reads report no
 * session.
 */
class SessionDao(
    private val database: AppDatabase,
    private val dispatchers: DispatcherProvider,
    private val secureTokenStorage: SecureTokenStorage,
    private val nowMillis: () -> Long = ::currentTimeMillis,
) {
    private val queries: SessionQueries
        get() = database.sessionQueries
    /**
     * Set false by clearSession and back to true only by a successful saveSession; while it is
     * false, every read yields null.
     */
    private val sessionEnabled = MutableStateFlow(true)
    /**
     * True only while saveSession or clearSession runs; observeSession skips any combined values
     * seen in that window.
     */
    private val sessionMutationInProgress = MutableStateFlow(false)

    /**
     * transformLatest cancels a pending expiry wait whenever the row, the enabled flag or the
     * mutation flag changes, so only the newest combination is watched.
     */
    fun observeSession(): Flow<Session?> =
        combine(
            queries.selectSession().asOneOrNullFlow(dispatchers),
            sessionEnabled,
            sessionMutationInProgress,
        ) { entity, enabled, mutationInProgress ->
            Triple(entity, enabled, mutationInProgress)
        }.transformLatest { (entity, enabled, mutationInProgress) ->
            if (mutationInProgress) return@transformLatest
            val current = reconcileSession(entity, enabled)
            emit(current)
            if (entity == null) return@transformLatest
            val expiresAt = entity.expiresAtEpochMillis
            // No timer is started when nothing was emitted or the row has no expiry yet.
            if (current == null || expiresAt <= 0L) return@transformLatest
            // Wait until the session expires, then clean it up if it is still the same one.
            delay((expiresAt - nowMillis()).coerceAtLeast(0L))
            // For example, expiresAt 10,000 and now 4,000 give a 6,000 ms wait. The row is then
            // re-read, so a newer save with a different user or expiry is left alone.
            val latest = withContext(dispatchers.io) { queries.selectSession().executeAsOneOrNull() }
            if (
                latest?.userId == entity.userId &&
                latest.expiresAtEpochMillis == expiresAt &&
                expiresAt <= nowMillis()
            ) {
                // The result is discarded; the call is made only for the clearing it performs.
                reconcileSession(latest, enabled = true)
            }
        }

    suspend fun getSession(): Session? = withContext(dispatchers.io) {
        if (!sessionEnabled.value) return@withContext null
        reconcileSession(queries.selectSession().executeAsOneOrNull(), enabled = true)
    }

    fun saveSession(session: Session) {
        sessionMutationInProgress.value = true
        // Captured before anything is overwritten, so a failed save can restore it.
        val previousToken = secureTokenStorage.token()
        try {
            if (!secureTokenStorage.saveToken(session.token)) {
                throw SecureTokenStorageException("保存会话 token 失败")
            }
            // The stored expiry is computed here as now plus SESSION_TTL_MS, not taken from the
            // given Session.
            queries.transaction {
                queries.clearSession()
                queries.upsertSession(
                    userId = session.userId,
                    nickName = session.nickName,
                    phone = session.phone,
                    expiresAtEpochMillis = SESSION_TTL_MS + nowMillis(),
                )
            }
            sessionEnabled.value = true
        } catch (throwable: Throwable) {
            // Put back the token that was stored before this save.
            if (previousToken == null) {
                // No token existed before, so none is left behind.
                secureTokenStorage.clear()
            } else {
                secureTokenStorage.saveToken(previousToken)
            }
            throw throwable
        } finally {
            // Lowered on failure too, so observeSession resumes emitting.
            sessionMutationInProgress.value = false
        }
    }

    fun clearSession() {
        sessionMutationInProgress.value = true
        try {
            // Disabled first, so reads return null even if the token or row removal below fails.
            sessionEnabled.value = false
            val cleared = secureTokenStorage.clear()
            queries.clearSession()
            // The row is removed before a token failure is reported, so a failed token clear still
            // leaves no metadata.
            if (!cleared) {
                throw SecureTokenStorageException("清理会话 token 失败")
            }
        } finally {
            sessionMutationInProgress.value = false
        }
    }

    /**
     * Returns a Session only when both halves exist and the expiry lies in the future. Each repair
     * path re-reads once after 250 ms, because the two stores are written separately and a reader
     * may land between the two writes.
     */
    private suspend fun reconcileSession(entity: SessionEntity?, enabled: Boolean): Session? {
        if (!enabled) return null
        val token = secureTokenStorage.token()
        if (entity == null && token != null) {
            // Token without metadata: re-read after a short delay before treating the token as orphaned.
            delay(SESSION_RECONCILE_GRACE_MILLIS)
            val latestEntity = withContext(dispatchers.io) { queries.selectSession().executeAsOneOrNull() }
            val latestToken = secureTokenStorage.token()
            if (latestEntity != null && !latestToken.isNullOrBlank()) {
                return reconcileSession(latestEntity, enabled = true)
            }
            // The token is cleared only if it is unchanged, so a token saved during the wait
            // survives.
            if (latestToken == token) {
                val cleared = secureTokenStorage.clear()
                if (!cleared) AppLog.e(LOG_TAG, "清理孤立会话 token 失败")
            }
            return null
        }
        if (entity != null && token.isNullOrBlank()) {
            // Metadata without token: re-read after a short delay before dropping the metadata.
            delay(SESSION_RECONCILE_GRACE_MILLIS)
            val latestEntity = withContext(dispatchers.io) { queries.selectSession().executeAsOneOrNull() }
            val latestToken = secureTokenStorage.token()
            if (latestEntity != null && !latestToken.isNullOrBlank()) {
                return reconcileSession(latestEntity, enabled = true)
            }
            // Failures are logged, not thrown, so readers still get null.
            runCatching { withContext(dispatchers.io) { queries.clearSession() } }
                .onFailure { throwable ->
                    AppLog.e(LOG_TAG, "清理缺少 token 的会话元数据失败", throwable)
                }
            return null
        }
        if (entity != null && entity.expiresAtEpochMillis <= 0L) {
            // Sessions stored without an expiry get one now.
            val migratedExpiry = nowMillis() + SESSION_TTL_MS
            val migrated = runCatching {
                withContext(dispatchers.io) {
                    queries.updateSessionExpiry(migratedExpiry, entity.userId)
                }
            }.onFailure { throwable ->
                AppLog.e(LOG_TAG, "补写旧会话有效期失败", throwable)
            }
            if (migrated.isSuccess) return entity.toDomain(token = token)
            // If the expiry cannot be written, the whole session is dropped, token included.
            runCatching { withContext(dispatchers.io) { clearSession() } }
            return null
        }
        if (entity != null && entity.expiresAtEpochMillis <= nowMillis()) {
            runCatching { withContext(dispatchers.io) { clearSession() } }
                .onFailure { throwable -> AppLog.e(LOG_TAG, "清理过期会话失败", throwable) }
            return null
        }
        // Reached with a null entity only when the token is also null, giving null.
        return entity?.toDomain(token = token)
    }

    private companion object {
        const val LOG_TAG = "SessionDao"
        /**
         * 30 days in milliseconds: 30 × 24 × 60 × 60 × 1000 = 2,592,000,000.
         */
        const val SESSION_TTL_MS = 30L * 24 * 60 * 60 * 1000
    }
}
