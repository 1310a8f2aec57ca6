/*
 * Holds a serializable phone registration request where account, captcha and password are required
 * and spread may be left null.
 */
package com.garderex.userapp.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class PhoneRegisterRequest(
    val account: String,
    val captcha: String,
    val password: String,
    val spread: String? = null,
)
