/*
 * Decides whether the viewer may remove a member: anyone who is neither owner nor admin is
 * refused, and no one may remove themselves or the owner.
 */
package com.garderex.userapp.feature.message

import com.garderex.userapp.domain.model.GroupChat

internal fun GroupChat.canRemoveMember(
    currentUserId: Long,
    targetUserId: Long,
    adminUserIds: Set<Long>,
    adminsLoaded: Boolean
): Boolean {
    if (!isOwner && !isAdmin) return false
    if (targetUserId == currentUserId || targetUserId == ownerUserId) return false
    if (isOwner) return true
    // An admin also needs adminsLoaded to be true and may not remove another admin.
    return adminsLoaded && targetUserId !in adminUserIds
}
