/*
 * Serializable chat payload: type defaults to chat, while content must always be supplied.
 */
package com.garderex.userapp.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class ChatSendDto(
    val type: String = "chat",
    val content: String,
)
