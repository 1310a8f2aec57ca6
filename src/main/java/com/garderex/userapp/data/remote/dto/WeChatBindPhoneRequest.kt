/*
 * Request body of phone, captcha and key; type is "app" unless given.
 */
package com.garderex.userapp.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class WeChatBindPhoneRequest(
    val phone: String,
    val captcha: String,
    val key: String,
    val type: String = "app",
)
