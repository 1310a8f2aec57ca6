/*
 * Holds one group chat as kotlinx.serialization data, including the current user's membership and
 * role flags and the nested member list.
 */
package com.garderex.userapp.data.remote.dto

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so keys missing from the input decode as null, zero, false or an
 * empty member list instead of failing.
 */
@Serializable
data class GroupChatDto(
    val id: Long? = null,
    val relationshipId: Long? = null,
    val chatCode: String? = null,
    val chatName: String? = null,
    val chatIntroduction: String? = null,
    val groupHeadImg: String? = null,
    val groupNumber: Int = 0,
    val isInGroup: Boolean = false,
    val isOwner: Boolean = false,
    val isAdmin: Boolean = false,
    val createUser: Long = 0,
    val showOnProfile: Boolean = false,
    val isFull: Boolean = false,
    val applicationStatus: Int? = null,
    val members: List<GroupMemberDto> = emptyList(),
)
