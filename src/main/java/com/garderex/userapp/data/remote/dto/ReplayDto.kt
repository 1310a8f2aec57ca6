/*
 * Holds a replay link read from the replay_url key, empty when absent.
 */
package com.garderex.userapp.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ReplayDto(
    @SerialName("replay_url")
    val replayUrl: String = "",
)
