package com.garderex.userapp.domain.model

/**
 * 当前群的管理员。
 */
data class GroupAdmin(
    val recordId: Long,
    val userId: Long,
    val nickname: String,
    val avatarUrl: String,
)
