/*
 * Pairs an invite link's URL with its expiry time, held in milliseconds.
 */
package com.garderex.userapp.feature.message

data class GroupInviteLink(
    val url: String,
    val expiresAtMs: Long,
)
