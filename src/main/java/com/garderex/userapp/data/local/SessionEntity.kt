/*
 * Holds one stored user session, with its expiry in epoch milliseconds.
 */
package com.garderex.userapp.data.local

data class SessionEntity(
    val userId: Long,
    val nickName: String,
    val phone: String,
    val expiresAtEpochMillis: Long,
)
