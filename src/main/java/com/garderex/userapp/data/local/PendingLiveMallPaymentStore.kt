/*
 * Keeps a per-user queue of live-room mall payments as JSON in key-value storage, so that pending
 * payments, and confirmed payments not yet reported, can be found again later. The save methods go
 * through upsert, which merges with any existing record for the same user and order. The mark,
 * complete and clear methods go through updateRecords. Every path reads through readValidRecords,
 * which drops invalid or expired records, rewrites the queue when anything was dropped, and moves
 * a record under the legacy key into the queue. Reads can therefore write to storage. processId
 * tells this instance's pending records apart from records left by other instances.
 */
package com.garderex.userapp.data.local

import com.garderex.userapp.core.storage.KeyValueStorage
import com.garderex.userapp.core.util.AppLog
import com.garderex.userapp.core.util.currentTimeMillis
import com.garderex.userapp.domain.model.CheckoutLiveSource
import com.garderex.userapp.domain.model.MallPaymentQueryChannel
import com.garderex.userapp.domain.model.sanitizedCheckoutLiveSources
import com.garderex.userapp.domain.model.validatedLiveSourceOrNull
import kotlin.random.Random
import kotlinx.serialization.json.Json

/**
 * processId defaults to a random value for each instance, so records stamped by another instance
 * normally carry a different id. nowMillis sets creation times and drives the age check.
 */
internal class PendingLiveMallPaymentStore(
    private val storage: KeyValueStorage,
    private val processId: Long = Random.nextLong(),
    private val nowMillis: () -> Long = ::currentTimeMillis,
) {
    /**
     * Saves or merges a pending record that is queried through queryChannel. Because a channel is
     * given, upsert clears any stored yikePaymentNo. Returns false for a non-positive user, a
     * blank order, no usable sources or a failed write.
     */
    fun save(
        userId: Long,
        orderNo: String,
        returnLiveRoomId: Long,
        returnLiveSessionId: Long,
        liveSources: List<CheckoutLiveSource>,
        queryChannel: MallPaymentQueryChannel,
    ): Boolean = upsert(
        userId = userId,
        orderNo = orderNo,
        returnLiveRoomId = returnLiveRoomId,
        returnLiveSessionId = returnLiveSessionId,
        liveSources = liveSources,
        queryChannel = queryChannel,
        yikePaymentNo = null,
        paymentConfirmed = false,
    )

    fun saveYikePending(
        userId: Long,
        orderNo: String,
        yikePaymentNo: String,
        returnLiveRoomId: Long,
        returnLiveSessionId: Long,
        liveSources: List<CheckoutLiveSource>,
    ): Boolean {
        // This rejects blank numbers and numbers with leading or trailing whitespace, using the
        // same test readValidRecords applies. A record saved here therefore passes later reads.
        if (yikePaymentNo.isBlank() || yikePaymentNo != yikePaymentNo.trim()) return false
        return upsert(
            userId = userId,
            orderNo = orderNo,
            returnLiveRoomId = returnLiveRoomId,
            returnLiveSessionId = returnLiveSessionId,
            liveSources = liveSources,
            queryChannel = null,
            yikePaymentNo = yikePaymentNo,
            paymentConfirmed = false,
        )
    }

    /**
     * Passes no channel and no yikePaymentNo, so upsert keeps the existing payType and
     * yikePaymentNo. It also keeps the existing processId, while paymentConfirmed becomes true.
     */
    fun saveConfirmed(
        userId: Long,
        orderNo: String,
        returnLiveRoomId: Long,
        returnLiveSessionId: Long,
        liveSources: List<CheckoutLiveSource>,
    ): Boolean = upsert(
        userId = userId,
        orderNo = orderNo,
        returnLiveRoomId = returnLiveRoomId,
        returnLiveSessionId = returnLiveSessionId,
        liveSources = liveSources,
        queryChannel = null,
        yikePaymentNo = null,
        paymentConfirmed = true,
    )

    fun loadForOrder(userId: Long, orderNo: String): PendingLiveMallPayment? {
        // This returns the matching record whatever its confirmed, presented or manual-review
        // state. Recovery filtering does not apply here.
        if (userId <= 0L || orderNo.isBlank()) return null
        return readValidRecords()
            .firstOrNull { payment -> payment.userId == userId && payment.orderNo == orderNo }
            ?.toDomain()
    }

    fun loadForRecovery(
        userId: Long,
        allowCurrentProcessPending: Boolean = false,
    ): PendingLiveMallPayment? =
        loadRecoveryCandidates(
            userId = userId,
            allowCurrentProcessPending = allowCurrentProcessPending,
            limit = 1,
        ).firstOrNull()

    internal fun loadRecoveryCandidates(
        userId: Long,
        allowCurrentProcessPending: Boolean = false,
        limit: Int = MAX_RECORDS,
    ): List<PendingLiveMallPayment> {
        // Order of the result: confirmed records come first, then records by createdAtMs
        // ascending. Example: pending A at t=100 from another process, confirmed B at t=200 and
        // pending C at t=50 from this process. With the default flag the result is [B, A], because
        // C is hidden. With allowCurrentProcessPending the result is [B, C, A]. Manual-review
        // records and records that are both confirmed and presented never appear.
        if (userId <= 0L || limit <= 0) return emptyList()
        return readValidRecords()
            .asSequence()
            .filter { payment -> payment.userId == userId }
            .filterNot { payment -> payment.yikeManualReview }
            .filterNot { payment -> payment.paymentConfirmed && payment.resultPresented }
            .filter { payment ->
                payment.paymentConfirmed ||
                    allowCurrentProcessPending ||
                    payment.processId != processId
            }
            .sortedWith(
                compareByDescending<StoredPendingLiveMallPayment> { it.paymentConfirmed }
                    .thenBy { it.createdAtMs },
            )
            .take(limit)
            .map { it.toDomain() }
            .toList()
    }

    /**
     * Returns records that are both confirmed and presented, oldest first, capped at
     * MAX_BACKGROUND_REPORTS (4) by default. These are exactly the records loadRecoveryCandidates
     * leaves out.
     */
    fun loadConfirmedReports(
        userId: Long,
        limit: Int = MAX_BACKGROUND_REPORTS,
    ): List<PendingLiveMallPayment> {
        if (userId <= 0L || limit <= 0) return emptyList()
        return readValidRecords()
            .asSequence()
            .filter { payment ->
                payment.userId == userId && payment.paymentConfirmed && payment.resultPresented
            }
            .sortedBy { it.createdAtMs }
            .take(limit)
            .map { payment -> payment.toDomain() }
            .toList()
    }

    /**
     * Counts a match as a change even if the record is already confirmed, so a matching call
     * always rewrites storage. Confirming also lifts yikeManualReview, which makes the record
     * eligible for recovery again. Returns false when nothing matches or the write fails.
     */
    fun markPaymentConfirmed(userId: Long, orderNo: String): Boolean =
        updateRecords { records ->
            var changed = false
            val updated = records.map { payment ->
                if (payment.userId != userId || payment.orderNo != orderNo) return@map payment
                changed = true
                payment.copy(paymentConfirmed = true, yikeManualReview = false)
            }
            updated to changed
        }

    fun markResultPresented(userId: Long, orderNo: String): Boolean =
        updateRecords { records ->
            var changed = false
            val updated = records.map { payment ->
                if (payment.userId != userId || payment.orderNo != orderNo) return@map payment
                changed = true
                payment.copy(resultPresented = true)
            }
            updated to changed
        }

    /**
     * Only records that hold a yikePaymentNo can be flagged. Flagged records are skipped by
     * loadRecoveryCandidates until markPaymentConfirmed clears the flag.
     */
    fun markYikeManualReview(userId: Long, orderNo: String): Boolean =
        updateRecords { records ->
            var changed = false
            val updated = records.map { payment ->
                if (
                    payment.userId != userId ||
                    payment.orderNo != orderNo ||
                    payment.yikePaymentNo.isBlank()
                ) {
                    return@map payment
                }
                changed = true
                payment.copy(yikeManualReview = true)
            }
            updated to changed
        }

    /**
     * Removes one room/session pair from a record's sources. The record is deleted once no sources
     * remain.
     */
    fun completeSource(
        userId: Long,
        orderNo: String,
        source: CheckoutLiveSource,
    ): Boolean {
        if (userId <= 0L || orderNo.isBlank() || !source.isValid) return false
        return updateRecords { records ->
            var changed = false
            val updated = records.mapNotNull { payment ->
                if (payment.userId != userId || payment.orderNo != orderNo) return@mapNotNull payment
                val remainingSources = payment.liveSources.filterNot {
                    it.roomId == source.roomId && it.sessionId == source.sessionId
                }
                // Nothing was removed: keep the record untouched.
                if (remainingSources.size == payment.liveSources.size) return@mapNotNull payment
                changed = true
                // The last source was removed, so mapNotNull drops the whole record.
                if (remainingSources.isEmpty()) return@mapNotNull null
                // Example: return target (5, 9) with sources [(5, 9), (7, 1)]. Completing (5, 9)
                // leaves [(7, 1)] and sets the return target to (0, 0). It does not move the
                // target to (7, 1).
                val closedReturnWasCompleted =
                    payment.returnLiveRoomId == source.roomId &&
                        payment.returnLiveSessionId == source.sessionId
                payment.copy(
                    returnLiveRoomId = if (closedReturnWasCompleted) 0L else payment.returnLiveRoomId,
                    returnLiveSessionId =
                        if (closedReturnWasCompleted) 0L else payment.returnLiveSessionId,
                    liveSources = remainingSources,
                )
            }
            updated to changed
        }
    }

    fun clear(userId: Long, orderNo: String): Boolean {
        if (userId <= 0L || orderNo.isBlank()) return false
        return updateRecords { records ->
            val updated = records.filterNot { payment ->
                payment.userId == userId && payment.orderNo == orderNo
            }
            // A change is reported only when at least one record was removed. Otherwise nothing is
            // written.
            updated to (updated.size != records.size)
        }
    }

    private fun upsert(
        userId: Long,
        orderNo: String,
        returnLiveRoomId: Long,
        returnLiveSessionId: Long,
        liveSources: List<CheckoutLiveSource>,
        queryChannel: MallPaymentQueryChannel?,
        yikePaymentNo: String?,
        paymentConfirmed: Boolean,
    ): Boolean {
        // Input is sanitized first. A call whose sources are all dropped is rejected before
        // storage is read.
        val sources = liveSources.sanitizedCheckoutLiveSources()
        if (userId <= 0L || orderNo.isBlank() || sources.isEmpty()) return false
        val currentRecords = readValidRecords()
        val existingPayment = currentRecords.firstOrNull { payment ->
            payment.userId == userId && payment.orderNo == orderNo
        }
        // Existing sources are placed ahead of the new ones, and the combined list is sanitized
        // again. The stored order therefore starts with earlier sources.
        val mergedSources = (
            existingPayment?.liveSources.orEmpty().map {
                CheckoutLiveSource(
                    roomId = it.roomId,
                    sessionId = it.sessionId,
                )
            } + sources
            ).sanitizedCheckoutLiveSources()
        if (mergedSources.isEmpty()) return false
        // The requested return target is used only if it validates and is one of the merged
        // sources. Otherwise the existing target is used under the same test. If neither
        // qualifies, 0/0 is stored.
        val requestedReturnSource =
            validatedLiveSourceOrNull(returnLiveRoomId, returnLiveSessionId)
                ?.takeIf { it in mergedSources }
        val fallbackReturnSource =
            existingPayment
                ?.let { validatedLiveSourceOrNull(it.returnLiveRoomId, it.returnLiveSessionId) }
                ?.takeIf { it in mergedSources }
        val activeReturnSource = requestedReturnSource ?: fallbackReturnSource
        val updatedPayment = StoredPendingLiveMallPayment(
            userId = userId,
            orderNo = orderNo,
            returnLiveRoomId =
                activeReturnSource?.roomId ?: 0L,
            returnLiveSessionId =
                activeReturnSource?.sessionId ?: 0L,
            liveSources = mergedSources.map {
                StoredLiveSource(roomId = it.roomId, sessionId = it.sessionId)
            },
            payType = if (yikePaymentNo != null) "" else queryChannel?.backendValue ?: existingPayment?.payType.orEmpty(),
            yikePaymentNo = yikePaymentNo ?: if (queryChannel == null) existingPayment?.yikePaymentNo.orEmpty() else "",
            yikeManualReview =
                yikePaymentNo == null &&
                    queryChannel == null &&
                    !paymentConfirmed &&
                    existingPayment?.yikeManualReview == true,
            paymentConfirmed = paymentConfirmed || existingPayment?.paymentConfirmed == true,
            resultPresented = existingPayment?.resultPresented == true,
            createdAtMs = existingPayment?.createdAtMs ?: nowMillis(),
            processId = if (paymentConfirmed && existingPayment != null) {
                existingPayment.processId
            } else {
                processId
            },
        )
        // The old entry is replaced, the list is sorted by age, and only the newest MAX_RECORDS
        // (32) are kept. The oldest records are dropped silently once the cap is exceeded.
        val updatedRecords = (
            currentRecords.filterNot { payment ->
                payment.userId == userId && payment.orderNo == orderNo
            } + updatedPayment
            ).sortedBy { it.createdAtMs }
            .takeLast(MAX_RECORDS)
        return writeRecords(updatedRecords)
    }

    /**
     * transform returns the new list plus a changed flag. Storage is written only when the flag is
     * true, and the result is false if it is not.
     */
    private fun updateRecords(
        transform: (List<StoredPendingLiveMallPayment>) -> Pair<List<StoredPendingLiveMallPayment>, Boolean>,
    ): Boolean {
        val records = readValidRecords()
        val (updated, changed) = transform(records)
        if (!changed) return false
        return writeRecords(updated)
    }

    private fun readValidRecords(): List<StoredPendingLiveMallPayment> {
        // The queue key takes precedence. The legacy single record is read only when the queue key
        // is absent, unreadable or corrupt.
        val records = readQueue() ?: listOfNotNull(readLegacyRecord())
        val now = nowMillis()
        val validRecords = records.filter { payment ->
            val sources = payment.liveSources
                .map { CheckoutLiveSource(roomId = it.roomId, sessionId = it.sessionId) }
                .sanitizedCheckoutLiveSources()
            val queryChannel = MallPaymentQueryChannel.fromBackendValue(payment.payType)
            val hasYikePayment =
                payment.yikePaymentNo.isNotBlank() &&
                    payment.yikePaymentNo == payment.yikePaymentNo.trim()
            // A record must have a positive user, a non-blank order, at least one usable source,
            // and at least one of confirmation, a known channel or a clean yike number. Its age
            // must be within 0..MAX_AGE_MS. Example: a record created 25 hours ago has an age of
            // 90,000,000 ms, which exceeds 86,400,000, so it is dropped. A createdAtMs in the
            // future gives a negative age and is dropped too.
            payment.userId > 0L &&
                payment.orderNo.isNotBlank() &&
                sources.isNotEmpty() &&
                (payment.paymentConfirmed || queryChannel != null || hasYikePayment) &&
                payment.createdAtMs > 0L &&
                now - payment.createdAtMs in 0..MAX_AGE_MS
        }
        val legacyPresent = runCatching { storage.getString(LEGACY_STORAGE_KEY) != null }
            .getOrDefault(false)
        // Rewriting when the legacy key exists moves the legacy record into the queue key before
        // the legacy key is removed. A failed write is not reported to the caller.
        if (validRecords != records || legacyPresent) {
            writeRecords(validRecords)
            runCatching { storage.remove(LEGACY_STORAGE_KEY) }
        }
        return validRecords
    }

    private fun readQueue(): List<StoredPendingLiveMallPayment>? {
        // Returns null both when the key is missing and when the read throws. Either way, the
        // caller falls back to the legacy record.
        val raw = runCatching { storage.getString(STORAGE_KEY) }
            .onFailure { throwable ->
                AppLog.e(TAG, "读取直播普通商城支付队列失败", throwable)
            }
            .getOrNull() ?: return null
        return runCatching {
            json.decodeFromString<StoredPendingLiveMallPaymentQueue>(raw).records
        }.onFailure { throwable ->
            AppLog.e(TAG, "直播普通商城支付队列损坏", throwable)
            // A queue that cannot be decoded is deleted, so the same decoding error is not logged
            // again on every read.
            runCatching { storage.remove(STORAGE_KEY) }
        }.getOrNull()
    }

    private fun readLegacyRecord(): StoredPendingLiveMallPayment? {
        val raw = runCatching { storage.getString(LEGACY_STORAGE_KEY) }.getOrNull() ?: return null
        return runCatching {
            json.decodeFromString<StoredPendingLiveMallPayment>(raw)
        }.onFailure { throwable ->
            AppLog.e(TAG, "直播普通商城旧支付记录损坏", throwable)
        }.getOrNull()
    }

    private fun writeRecords(records: List<StoredPendingLiveMallPayment>): Boolean =
        runCatching {
            // An empty queue removes the key instead of storing an empty list. The removal still
            // counts as a successful write.
            if (records.isEmpty()) {
                storage.remove(STORAGE_KEY)
            } else {
                storage.putString(
                    STORAGE_KEY,
                    json.encodeToString(StoredPendingLiveMallPaymentQueue(records)),
                )
            }
            true
        }.onFailure { throwable ->
            AppLog.e(TAG, "写入直播普通商城支付队列失败", throwable)
        }.getOrDefault(false)

    /**
     * A blank yikePaymentNo becomes null. Sources are sanitized again on the way out, so callers
     * see the same filtering that upsert applies.
     */
    private fun StoredPendingLiveMallPayment.toDomain(): PendingLiveMallPayment =
        PendingLiveMallPayment(
            userId = userId,
            orderNo = orderNo,
            returnLiveRoomId = returnLiveRoomId,
            returnLiveSessionId = returnLiveSessionId,
            liveSources = liveSources
                .map { CheckoutLiveSource(roomId = it.roomId, sessionId = it.sessionId) }
                .sanitizedCheckoutLiveSources(),
            queryChannel = MallPaymentQueryChannel.fromBackendValue(payType),
            yikePaymentNo = yikePaymentNo.takeIf { it.isNotBlank() },
            paymentConfirmed = paymentConfirmed,
            resultPresented = resultPresented,
        )

    private companion object {
        const val STORAGE_KEY: String = "pending_live_mall_payment_queue_v2"
        const val LEGACY_STORAGE_KEY: String = "pending_live_mall_payment_v1"
        const val TAG: String = "LivePaymentRecovery"
        const val MAX_RECORDS: Int = 32
        const val MAX_BACKGROUND_REPORTS: Int = 4
        // 24 × 60 × 60 × 1,000 = 86,400,000 ms, which is one day.
        const val MAX_AGE_MS: Long = 24L * 60L * 60L * 1_000L
        // ignoreUnknownKeys lets stored JSON that contains fields absent from the stored classes
        // still decode, rather than being treated as corrupt and deleted.
        val json = Json { ignoreUnknownKeys = true }
    }
}
