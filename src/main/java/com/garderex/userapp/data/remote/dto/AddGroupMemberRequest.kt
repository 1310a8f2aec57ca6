/*
 * Serializable request body pairing a chat code with a user id and a member type that defaults to
 * 2.
 */
package com.garderex.userapp.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class AddGroupMemberRequest(
    val chatCode: String,
    val type: Int = 2,
    val userId: Long
)
