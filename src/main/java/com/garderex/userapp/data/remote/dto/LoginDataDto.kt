/*
 * Login result decoded with kotlinx.serialization.
 */
package com.garderex.userapp.data.remote.dto

import kotlinx.serialization.Serializable

/**
 * Decoding fails without token or uid; other fields default to null.
 */
@Serializable
data class LoginDataDto(
    val token: String,
    val uid: Long,
    val nikeName: String? = null,
    val phone: String? = null,
    val type: String? = null,
    val key: String? = null
)
