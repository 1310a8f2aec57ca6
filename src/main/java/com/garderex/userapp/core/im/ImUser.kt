/*
 * Holds the signed-in user's chat id, raw id, nickname and contact details.
 */
package com.garderex.userapp.core.im

data class ImUser(
    val id: String,
    val rawUserId: String,
    val nickname: String,
    val avatarUrl: String?,
    val phone: String?
)
