/*
 * Serializable member entry whose defaults let missing JSON keys decode as zero or empty.
 */
package com.garderex.userapp.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class GroupMemberDto(
    val userId: Long = 0,
    val avatar: String = "",
    val nickname: String = ""
)
