/*
 * Request body for quitting a group; all three fields are required, with no defaults.
 */
package com.garderex.userapp.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class QuitGroupRequest(
    val chatCode: String,
    val relationshipId: Long,
    val userId: Long,
)
