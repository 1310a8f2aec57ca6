/*
 * Serializable login request body carrying phone and captcha, with optional platform type and
 * invite code.
 */
package com.garderex.userapp.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class MobileLoginRequest(
    val phone: String,
    val captcha: String,
    // 平台类型，默认 app
    val platformType: String = "app",
    // 邀请码，可为空
    val inviteCode: String? = null,
)
