/*
 * Serializable request body pairing one relationshipId with a list of user ids.
 */
package com.garderex.userapp.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class AddGroupAdminsRequest(
    val relationshipId: Long,
    val userIds: List<Long>,
)
