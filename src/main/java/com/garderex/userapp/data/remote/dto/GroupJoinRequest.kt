/*
 * Serializable payload pairing a chat code with a reason for joining.
 */
package com.garderex.userapp.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class GroupJoinRequest(
    val chatCode: String,
    val reason: String
)
