/*
 * Stores each account's blocked users and content reports as JSON lists in key-value storage, one
 * key per account and kind. Every change reads the whole list, edits it in memory and writes the
 * whole list back, so a read always reflects the last write for that key. Block and report calls
 * first pass the shared canReportOrBlockUser check, and the lists are capped by the companion
 * limits. The clock is injectable through now, which stamps blockedAt and reportedAt and decides
 * the order in which lists are returned.
 */
package com.garderex.userapp.data.repository

import com.garderex.userapp.core.network.getAppJson
import com.garderex.userapp.core.storage.KeyValueStorage
import com.garderex.userapp.core.util.currentTimeMillis
import com.garderex.userapp.domain.model.BlockedUser
import com.garderex.userapp.domain.model.ContentReport
import com.garderex.userapp.domain.model.canReportOrBlockUser
import com.garderex.userapp.domain.model.ReportTargetType
import com.garderex.userapp.domain.repository.ContentSafetyRepository
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer

class LocalContentSafetyRepository(
    private val storage: KeyValueStorage,
    private val now: () -> Long = ::currentTimeMillis
) : ContentSafetyRepository {
    /**
     * Uses the interface's default implementation, which is built on the methods defined in this
     * class.
     */
    override fun blockedUserIds(accountUserId: Long): Set<Long> = super.blockedUserIds(accountUserId)

    /**
     * Returns the newest block first, ordered by blockedAt.
     */
    override fun blockedUsers(accountUserId: Long): List<BlockedUser> = readList(
        key = blockKey(accountUserId),
        serializer = BlockedUser.serializer()
    ).sortedByDescending { it.blockedAt }

    override fun blockUser(
        accountUserId: Long,
        targetUserId: Long,
        nickname: String
    ): Boolean {
        if (!canReportOrBlockUser(accountUserId, targetUserId)) return false
        // Blocking a user who is already blocked replaces the old entry, so the nickname and
        // blockedAt are refreshed and no duplicate is kept.
        val next = (blockedUsers(accountUserId).filterNot { it.userId == targetUserId } + BlockedUser(
            userId = targetUserId,
            nickname = nickname.trim(),
            blockedAt = now()
        )).sortedBy { it.blockedAt }.takeLast(MAX_BLOCKED_USERS)
        writeList(blockKey(accountUserId), BlockedUser.serializer(), next)
        return true
    }

    override fun unblockUser(accountUserId: Long, targetUserId: Long): Boolean {
        if (accountUserId <= 0L || targetUserId <= 0L) return false
        val current = blockedUsers(accountUserId)
        val next = current.filterNot { it.userId == targetUserId }
        // Nothing was removed, so storage is left untouched and false tells the caller that the
        // user was not blocked.
        if (next.size == current.size) return false
        writeList(blockKey(accountUserId), BlockedUser.serializer(), next)
        return true
    }

    override fun reports(accountUserId: Long): List<ContentReport> = readList(
        key = reportKey(accountUserId),
        serializer = ContentReport.serializer()
    ).sortedByDescending { it.reportedAt }

    override fun report(
        accountUserId: Long,
        targetType: ReportTargetType,
        targetId: String,
        targetUserId: Long,
        nickname: String,
        content: String,
        reason: String
    ): Boolean {
        if (!canReportOrBlockUser(accountUserId, targetUserId)) return false
        if (targetId.isBlank() || reason.isBlank()) return false
        val normalizedContent = content.trim().take(MAX_REPORT_CONTENT_LENGTH)
        // For example, type name T, targetId " 42 " and reason "spam " give "T:42:spam". Content
        // is not part of the key, so a second report on the same target with the same reason
        // counts as a duplicate even if its content differs.
        val fingerprint = listOf(targetType.name, targetId.trim(), reason.trim()).joinToString(":")
        val current = reports(accountUserId)
        // An identical report already exists; treat it as accepted.
        if (current.any { it.fingerprint == fingerprint }) return true
        val next = (current + ContentReport(
            targetType = targetType,
            targetId = targetId.trim(),
            userId = targetUserId,
            nickname = nickname.trim(),
            content = normalizedContent,
            reason = reason.trim(),
            reportedAt = now(),
            fingerprint = fingerprint
        )).sortedBy { it.reportedAt }.takeLast(MAX_REPORTS)
        writeList(reportKey(accountUserId), ContentReport.serializer(), next)
        return true
    }

    private fun blockKey(accountUserId: Long): String =
        "content_safety_blocked_users_$accountUserId"

    private fun reportKey(accountUserId: Long): String =
        "content_safety_reports_$accountUserId"

    private fun <T> readList(
        key: String,
        serializer: KSerializer<T>
    ): List<T> {
        // A missing, blank or undecodable value all read as an empty list, so a corrupt entry is
        // replaced by the next write to that key.
        val raw = storage.getString(key)?.takeIf { it.isNotBlank() } ?: return emptyList()
        return runCatching { getAppJson().decodeFromString(ListSerializer(serializer), raw) }
            .getOrDefault(emptyList())
    }

    private fun <T> writeList(
        key: String,
        serializer: KSerializer<T>,
        value: List<T>
    ) {
        // Overwrites the whole list stored under the key.
        storage.putString(key, getAppJson().encodeToString(ListSerializer(serializer), value))
    }

    companion object {
        const val MAX_BLOCKED_USERS = 500
        const val MAX_REPORTS = 100
        const val MAX_REPORT_CONTENT_LENGTH = 200
    }
}
