/*
 * Serializable body holding only the pay password to be confirmed.
 */
package com.garderex.userapp.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class PayPasswordConfirmRequest(
    val payPassword: String,
)
