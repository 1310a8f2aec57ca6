/*
 * Serializable request body for creating a group chat, in which the name, introduction, creator
 * and head image are all plain strings.
 */
package com.garderex.userapp.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class CreateGroupChatRequest(
    val chatName: String,
    val chatIntroduction: String,
    val createUser: String,
    val groupHeadImg: String
)
