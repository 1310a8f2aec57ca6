/*
 * Serializable customer service team record whose fields all default to null when absent.
 */
package com.garderex.userapp.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class CustomerServiceTeamDto(
    val id: Int? = null,
    val imTeamName: String? = null,
    val imTeamCode: String? = null,
)
