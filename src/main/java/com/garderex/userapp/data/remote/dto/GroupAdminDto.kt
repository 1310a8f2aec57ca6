/*
 * Group admin record whose defaults decode missing JSON keys as zero or empty strings.
 */
package com.garderex.userapp.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class GroupAdminDto(
    val id: Long = 0L, val userId: Long = 0L,
    val avatar: String = "", val nickname: String = ""
)
