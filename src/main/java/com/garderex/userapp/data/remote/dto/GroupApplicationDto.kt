/*
 * Group application record where only nickname and avatar may be missing or null; any other absent
 * key makes decoding fail.
 */
package com.garderex.userapp.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class GroupApplicationDto(
    val id: Long,
    val applicantUserId: Long,
    val nickname: String? = null,
    val avatar: String? = null,
    val reason: String,
    val createTime: String,
    val status: Int
)
