/*
 * Serializable request body that identifies a group chat by id, with optional name, head image and
 * introduction fields.
 */
package com.garderex.userapp.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class UpdateGroupChatRequest(
    val id: Long,
    val chatName: String? = null,
    val groupHeadImg: String? = null,
    val chatIntroduction: String? = null
)
