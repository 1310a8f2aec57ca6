/*
 * Defines blocking and reporting of other users, where every call is keyed by the account id and
 * block changes and reports return a Boolean outcome.
 */
package com.garderex.userapp.domain.repository

import com.garderex.userapp.domain.model.BlockedUser
import com.garderex.userapp.domain.model.ContentReport
import com.garderex.userapp.domain.model.ReportTargetType

interface ContentSafetyRepository {
    fun blockUser(accountUserId: Long, targetUserId: Long, nickname: String): Boolean
    fun unblockUser(accountUserId: Long, targetUserId: Long): Boolean
    fun blockedUsers(accountUserId: Long): List<BlockedUser>
    /**
     * By default the id set is derived from blockedUsers: linkedSetOf keeps the list order and
     * collapses duplicate user ids.
     */
    fun blockedUserIds(accountUserId: Long): Set<Long> = blockedUsers(accountUserId).mapTo(linkedSetOf(), BlockedUser::userId)
    fun report(
        accountUserId: Long,
        targetType: ReportTargetType,
        targetId: String,
        targetUserId: Long,
        nickname: String,
        content: String,
        reason: String,
    ): Boolean
    fun reports(accountUserId: Long): List<ContentReport>
}
