/*
 * Shows follow only for a positive target that isn't the current user; a non-positive current id
 * always allows it.
 */
package com.garderex.userapp.domain.model

fun showUserFollowAction(currentUserId: Long, targetUserId: Long): Boolean =
    targetUserId > 0L && (currentUserId <= 0L || currentUserId != targetUserId)
