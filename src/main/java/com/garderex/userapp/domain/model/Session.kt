/*
 * Bundles a token with a user's id, nickname and phone.
 */
package com.garderex.userapp.domain.model

 data class Session(
    val token: String,
    val userId: Long,
    val nickName: String,
    val phone: String,
)
