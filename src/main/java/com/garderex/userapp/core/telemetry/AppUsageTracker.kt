/*
 * Tracks how long the app stays in the foreground, keeps the time as segments in a persisted queue
 * and uploads that queue in batches to the usage API. Session, lifecycle and timer events all run
 * the same sequence under one mutex: transition() opens or closes the current segment,
 * checkpoint() writes its time into the queue, and flush() uploads part of the queue. A segment
 * never spans midnight in UTC+8; it is split there. Uploads need privacy consent and a matching
 * endpoint and owner. A cached context ID and exponential backoff control when requests are sent.
 */
package com.garderex.userapp.core.telemetry

import com.garderex.userapp.core.network.ApiBusinessException
import com.garderex.userapp.core.network.ApiConfig
import com.garderex.userapp.core.network.SessionExpiredException
import com.garderex.userapp.core.network.appJson
import com.garderex.userapp.core.platform.AppLifecycle
import com.garderex.userapp.core.platform.AppLifecycleState
import com.garderex.userapp.core.privacy.PrivacyConsentStore
import com.garderex.userapp.core.storage.KeyValueStorage
import com.garderex.userapp.core.util.currentTimeMillis
import com.garderex.userapp.domain.model.Session
import com.garderex.userapp.domain.repository.AuthRepository
import java.util.concurrent.CancellationException
import kotlin.time.ExperimentalTime
import kotlin.time.TimeSource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer

/** Records foreground usage in segments and uploads them in batches. */
class AppUsageTracker internal constructor(private val api: AppUsageApi, private val storage: KeyValueStorage, private val auth: AuthRepository) {
    /**
     * Monotonic time gives stable durations across timezone/date/clock changes.
     */
    private class Active(
        val endpoint: String,
        val owner: Long?,
        val device: UsageDevice,
        var row: UsageSegment,
        val carry: Long = 0,
    ) {
        /**
         * The mark is taken when the segment object is created, so elapsed time counts only from
         * that moment.
         */
        @OptIn(ExperimentalTime::class)
        val mark = TimeSource.Monotonic.markNow()

        /**
         * carry holds time already counted before this mark, which is the leftover after a
         * midnight split; negative readings are clamped to zero.
         */
        @OptIn(ExperimentalTime::class)
        fun elapsed(): Long = carry + mark.elapsedNow().inWholeMilliseconds.coerceAtLeast(0)
    }

    /**
     * Serializes the three collectors so queue, contexts and active are never changed by two of
     * them at once.
     */
    private val lock = Mutex()
    /**
     * Mirrors the JSON stored under KEY and holds at most 100 entries; enqueue keeps only the
     * newest.
     */
    private var queue = mutableListOf<QueuedUsage>()
    /**
     * Maps a device|endpoint|owner key to a server context ID and is persisted under CONTEXTS.
     */
    private val contexts = mutableMapOf<String, String>()
    private var session: Session? = null
    /**
     * Stays false until the first session emission, so transition and flush do nothing before the
     * owner is known.
     */
    private var restored = false
    private var lifecycle = AppLifecycleState.UNKNOWN
    private var active: Active? = null
    /**
     * Shared by every segment of one foreground period, including the pieces made by a midnight
     * split; it is cleared when the app leaves the foreground.
     */
    private var foregroundId = ""
    /**
     * Retry delay after a failed flush, doubling up to 300_000 ms.
     */
    private var backoff = 30_000L
    private var nextAttempt = 0L
    private var rejectedToken: String? = null
    private var scope: CoroutineScope? = null

    fun start() {
        // A second call while running does nothing.
        if (scope != null) return
        // Decode before launching collectors so an immediate session or lifecycle event cannot
        // persist only the new segment and overwrite older queued evidence.
        val created = CoroutineScope(SupervisorJob() + Dispatchers.Main).also { scope = it }
        // A missing or undecodable stored value yields an empty queue instead of failing start.
        queue = runCatching { appJson.decodeFromString(ListSerializer(QueuedUsage.serializer()), storage.getString(KEY) ?: "").toMutableList() }.getOrElse { mutableListOf() }
        contexts += runCatching { appJson.decodeFromString(MapSerializer(String.serializer(), String.serializer()), storage.getString(CONTEXTS) ?: "") }.getOrElse { emptyMap() }
        created.launch { auth.observeSession().collect { login ->
            session = login
            restored = true
            lock.withLock { safely { transition(); flush() } }
        } }
        created.launch { AppLifecycle.state.collect { state ->
            lifecycle = state
            lock.withLock { safely { transition(); flush() } }
        } }
        created.launch { while (isActive) {
            // Polls every 5 s in the foreground and every 60 s otherwise.
            delay(if (lifecycle == AppLifecycleState.FOREGROUND) 5_000 else 60_000)
            // Checkpoints once 5 minutes of unrecorded time have built up, or once start plus
            // elapsed reaches the next midnight. Example: row duration 60_000 and elapsed 360_000
            // gives 300_000, which triggers a checkpoint.
            lock.withLock { safely { transition(); active?.let { current ->
                if (current.elapsed() - current.row.durationMs >= 300_000 ||
                    current.row.startedAtMs + current.elapsed() >= midnightAfter(current.row.startedAtMs)
                ) checkpoint(false)
            }; flush() } }
        } }
    }

    /**
     * The queue stays in memory and in storage, and a later start reloads it.
     */
    fun stop() { scope?.cancel(); scope = null; active = null; restored = false }

    /**
     * Swallows ordinary exceptions so one failure cannot end a collector loop, but rethrows
     * cancellation so stop() can still cancel.
     */
    private suspend fun safely(block: suspend () -> Unit) = try { block() } catch (e: CancellationException) { throw e } catch (_: Exception) {}

    private suspend fun transition() {
        val consent = PrivacyConsentStore(storage)
        if (!consent.isAccepted()) {
            // Without consent, drop in-memory usage first, then clear both persistence keys.
            active = null; queue.clear(); contexts.clear()
            if (storage.getString(KEY) != null) storage.remove(KEY)
            if (storage.getString(CONTEXTS) != null) storage.remove(CONTEXTS)
            return
        }
        if (!restored) return
        val endpoint = ApiConfig.baseUrl
        val owner = session?.userId
        active?.let { if (it.owner != owner) active = null else if (it.endpoint != endpoint) active = null }
        // Drops queued items owned by another user, aimed at another endpoint, or started more
        // than 7 days ago.
        queue.removeAll { it.owner != owner || it.endpoint != endpoint || it.segment.startedAtMs < currentTimeMillis() - 7 * 86_400_000L }
        val current = active
        // Leaving the foreground writes the segment one last time as closed and resets
        // foregroundId, so the next foreground period gets a new ID.
        if (lifecycle != AppLifecycleState.FOREGROUND) { current?.let { checkpoint(true) }; active = null; foregroundId = ""; return }
        if (current != null) return
        if (foregroundId.isBlank()) foregroundId = usageUUID()
        // A new foreground segment starts with zero duration.
        val now = currentTimeMillis()
        // Queued right away, so a segment exists in storage even before any time is recorded.
        active = Active(endpoint, owner, usageDevice(), UsageSegment(usageUUID(), foregroundId, startedAtMs = now, lastActiveAtMs = now))
        enqueue(active!!)
    }

    /**
     * Example in UTC+8: start 23:58 with elapsed 5 min. The first row closes at midnight with 2
     * min. A new Active starts at midnight with carry 3 min, and the next pass writes that row
     * because it ends before the following midnight.
     */
    private suspend fun checkpoint(closed: Boolean) {
        var current = active ?: return
        // A long oversleep must not collapse several elapsed midnights into one segment.
        var elapsed = current.elapsed()
        while (true) {
            val ended = current.row.startedAtMs + elapsed
            if (ended < midnightAfter(current.row.startedAtMs)) {
                // revision goes up each time the same usageId is rewritten.
                current.row = current.row.copy(lastActiveAtMs = ended, durationMs = elapsed, revision = current.row.revision + 1, isFinal = closed)
                enqueue(current)
                return
            }
            val boundary = midnightAfter(current.row.startedAtMs)
            val duration = boundary - current.row.startedAtMs
            current.row = current.row.copy(lastActiveAtMs = boundary, durationMs = duration, revision = current.row.revision + 1, isFinal = true)
            enqueue(current)
            current = Active(current.endpoint, current.owner, current.device, UsageSegment(usageUUID(), foregroundId, startedAtMs = boundary, lastActiveAtMs = boundary), elapsed - duration).also { active = it }
            elapsed = current.elapsed()
        }
    }

    private suspend fun enqueue(current: Active) {
        // Replacing by usageId leaves only the latest revision of a segment in the queue.
        queue.removeAll { it.segment.usageId == current.row.usageId }
        queue += QueuedUsage(current.endpoint, current.owner, current.device, current.row)
        // When the queue goes over 100 items, the oldest are dropped.
        queue = queue.takeLast(100).toMutableList()
        persist()
    }

    private suspend fun persist() {
        val encoded = appJson.encodeToString(ListSerializer(QueuedUsage.serializer()), queue)
        withContext(Dispatchers.IO) { storage.putString(KEY, encoded) }
    }

    /**
     * Items may upload only with consent, when no server switch is in progress, and when their
     * endpoint and owner match the current ones.
     */
    private fun identityMatches(item: QueuedUsage): Boolean {
        val consent = PrivacyConsentStore(storage)
        return consent.isAccepted() && !ApiConfig.switchingBusinessServer && item.endpoint == ApiConfig.baseUrl && item.owner == session?.userId
    }

    private suspend fun flush() {
        if (!restored || queue.isEmpty() || currentTimeMillis() < nextAttempt) return
        // Only the head item decides; if it does not match, nothing is uploaded.
        val first = queue.first(); if (!identityMatches(first)) return
        val capturedToken = session?.token
        // The server already rejected this exact token; only a newly issued token reopens the queue.
        if (capturedToken != null && capturedToken == rejectedToken) return
        // The cache key is built from the device's JSON encoding, the endpoint and the owner.
        val key = appJson.encodeToString(UsageDevice.serializer(), first.device) + "|" + first.endpoint + "|" + first.owner
        try {
            // Context IDs are cached per device, endpoint and owner.
            val context = contexts[key] ?: api.context(first.endpoint, first.device, capturedToken).also {
                // Keeps the cache at no more than 8 entries by clearing all of them.
                if (contexts.size >= 8) contexts.clear(); contexts[key] = it
                withContext(Dispatchers.IO) { storage.putString(CONTEXTS, appJson.encodeToString(MapSerializer(String.serializer(), String.serializer()), contexts)) }
            }
            // Checked again after the suspending context call, since consent, server or session
            // may have changed while waiting.
            if (!identityMatches(first) || session?.token != capturedToken) return
            // Up to 20 items that share the head's owner, endpoint and device, sent in queue
            // order.
            val batch = queue.filter { it.owner == first.owner && it.endpoint == first.endpoint && it.device == first.device }.take(20)
            api.report(first.endpoint, batch.map { it.segment.copy(contextId = context) }, capturedToken)
            val uploaded = batch.map { it.segment.usageId }.toSet()
            queue.removeAll { it.segment.usageId in uploaded }
            persist()
            backoff = 30_000L
            nextAttempt = 0L
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // A 410 removes the cached context ID, so the next attempt asks for a new one.
            if (e is ApiBusinessException && e.code == 410) contexts.remove(key)
            // These codes discard every queued item of this device, endpoint and owner group.
            if (e is ApiBusinessException && e.code in listOf(400, 403, 409)) {
                queue.removeAll { it.endpoint == first.endpoint && it.owner == first.owner && it.device == first.device }
                persist()
            }
            // Stop retrying this token after it has been rejected.
            if (e is SessionExpiredException) {
                rejectedToken = capturedToken
                persist()
            }
            // Delays after consecutive failures are 30 s, 60 s, 120 s, 240 s, then 300 s each
            // time.
            nextAttempt = currentTimeMillis() + backoff
            backoff = (backoff * 2).coerceAtMost(300_000L)
        }
    }

    private companion object {
        const val KEY = "app_usage_pending_v1"
        const val CONTEXTS = "app_usage_contexts_v1"
        const val DAY = 86_400_000L

        // Next midnight after the given time in UTC+8.
        fun midnightAfter(ms: Long): Long {
            val offset = 8 * 60 * 60 * 1000L
            // Shifts to UTC+8, rounds up to the next day and shifts back. Example: ms 0 gives
            // 57_600_000, which is 16:00 UTC. An input exactly at midnight returns the following
            // midnight.
            return ((ms + offset) / DAY + 1) * DAY - offset
        }
    }
}
