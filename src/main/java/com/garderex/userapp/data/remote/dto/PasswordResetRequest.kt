/*
 * Serializable body holding an account, its new password and a captcha.
 */
package com.garderex.userapp.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class PasswordResetRequest(
    val account: String,
    val password: String,
    val captcha: String,
)
