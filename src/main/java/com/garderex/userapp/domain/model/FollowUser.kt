/*
 * Immutable value describing a user and whether they are followed; signature defaults to empty.
 */
package com.garderex.userapp.domain.model

data class FollowUser(
    val userId: Long,
    val userName: String,
    val avatarUrl: String,
    val followed: Boolean,
    val signature: String = "",
)

/*
 * Shows follow only for a positive target that isn't the current user; a non-positive current id
 * always allows it.
 */

fun showUserFollowAction(currentUserId: Long, targetUserId: Long): Boolean =
    targetUserId > 0L && (currentUserId <= 0L || currentUserId != targetUserId)
