/*
 * One group member: user id, nickname and a non-null avatar URL.
 */
package com.garderex.userapp.domain.model

data class GroupMember(
    val userId: Long,
    val nickname: String,
    val avatarUrl: String
)
