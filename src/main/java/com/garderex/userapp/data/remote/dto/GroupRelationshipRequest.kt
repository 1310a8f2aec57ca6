/*
 * Serializable request body in which only chatCode must be supplied, since every other field has a
 * default.
 */
package com.garderex.userapp.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class GroupRelationshipRequest(
    val id: Long = 0,
    val chatCode: String,
    val type: Int = 2,
    val userId: Long = 0,
)
