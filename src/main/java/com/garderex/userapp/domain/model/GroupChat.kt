/*
 * Holds a group chat's details and the viewer's membership flags.
 */
package com.garderex.userapp.domain.model

/**
 * Only the first six fields must be given; the rest default to false, 0, an empty member list or a
 * null applicationStatus.
 */
data class GroupChat(
    val relationshipId: Long,
    val chatCode: String,
    val name: String,
    val introduction: String,
    val avatarUrl: String?,
    val isInGroup: Boolean,
    val isOwner: Boolean = false,
    val isAdmin: Boolean = false,
    val ownerUserId: Long = 0L,
    val memberCount: Int = 0,
    val members: List<GroupMember> = emptyList(),
    val showOnProfile: Boolean = false,
    val isFull: Boolean = false,
    val applicationStatus: Int? = null
)
