/*
 * Serializable request body pairing an account with its new pay password.
 */
package com.garderex.userapp.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class PayPasswordUpdateRequest(
    val account: String,
    val payPassword: String,
)
