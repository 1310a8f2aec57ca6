/*
 * Filters out comments from blocked users and decides whether a report or block action is allowed.
 */
package com.garderex.userapp.domain.model

fun List<ArticleComment>.withoutBlockedUsers(
    blockedUserIds: Set<Long>
): List<ArticleComment> {
    // Recursion strips blocked users' replies at every nesting depth, not just top level.
    return filterNot { it.userId in blockedUserIds }
        .map { comment ->
            comment.copy(
                replyList = comment.replyList.withoutBlockedUsers(blockedUserIds)
            )
        }
}

fun canReportOrBlockUser(
    accountUserId: Long,
    targetUserId: Long
): Boolean {
    // Non-positive ids and self-targeting fail, so (5, 5) gives false.
    return accountUserId > 0L &&
        targetUserId > 0L &&
        accountUserId != targetUserId
}
