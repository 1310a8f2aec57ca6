/*
 * Holds an optional success flag, which stays null when the JSON lacks that key.
 */
package com.garderex.userapp.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CancelWithdrawResultDto(
    @SerialName("success")
    val success: Boolean? = null,
)
