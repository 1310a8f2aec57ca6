/*
 * Logs failed outbox requests at a limited rate: each failure becomes a key of namespace, request
 * id, stage, HTTP status, error code and exception class, and under a mutex a repeated key is
 * dropped before one line goes to the injected writer.
 */
package com.garderex.userapp.core.im.ims

import com.garderex.userapp.core.util.AppLog
import com.garderex.userapp.core.util.currentTimeMillis
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class ImsOutboxDiagnostics(
    private val clock: () -> Long = { currentTimeMillis() },
    private val write: (String) -> Unit = { AppLog.e("ImsOutbox", it) },
) {
    private val mutex = Mutex()
    private val lastFailures = LinkedHashMap<String, Long>()
    suspend fun failure(request: ImsPendingRequest, stage: String, error: Throwable) {
        mutex.withLock {
            val apiError = error as? ImsApiException
            val status = apiError?.status?.toString() ?: "none"
            // Codes that don't match the pattern, such as lowercase ones or those over 80
            // characters, are logged as none.
            val code = apiError?.errorCode?.takeIf { it.matches(Regex("[A-Z0-9_]{1,80}")) } ?: "none"
            val exception = error::class.simpleName.orEmpty()
            val key = "${request.namespace}:${request.requestId}:$stage:$status:$code:$exception"
            val now = clock()
            val last = lastFailures[key]
            // The same failure is logged at most once a minute; at most 40 keys are remembered.
            if (last != null && now >= last && now - last < 60_000) return
            // Removing before reinserting moves the key to the end of insertion order, so the loop
            // below evicts the least recently logged key first.
            lastFailures.remove(key); lastFailures[key] = now
            while (lastFailures.size > 40) lastFailures.remove(lastFailures.keys.first())
            write("stage=$stage requestId=${safeId(request.requestId)} conversationId=${safeId(request.conversationId)} control=${request.isPlatformProbe()} http=$status code=$code exception=$exception")
        }
    }
    private fun safeId(value: String) = if (value.matches(Regex("[A-Za-z0-9_.:-]{1,160}"))) value else "invalid"
}
