/*
 * Serializable request body carrying an id, chatCode and prefix.
 */
package com.garderex.userapp.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class DisbandGroupRequest(
    val id: Long,
    val chatCode: String,
    val prefix: String,
)
