package com.garderex.userapp.domain.model

import kotlinx.serialization.Serializable

/** One blocked user. */
@Serializable
data class BlockedUser(
    val userId: Long,
    val nickname: String,
    val blockedAt: Long,
)
