package com.garderex.userapp.data.remote.dto

import kotlinx.serialization.Serializable

// ========== 踢群员 ==========
@Serializable
data class KickGroupMembersRequest(val relationshipId: Long, val userIds: List<Long>, val prefix: String)
