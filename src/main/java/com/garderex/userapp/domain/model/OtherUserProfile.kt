/*
 * Public profile of another user; nullable fields may be absent, and merchantId stays null unless
 * it is set.
 */
package com.garderex.userapp.domain.model

data class OtherUserProfile(
    val id: Long,
    val nickname: String,
    val avatarUrl: String?,
    val signature: String?,
    val isSvip: Boolean,
    val realNameVerified: Boolean,
    val address: String?,
    val vipIconUrl: String?,
    val medals: List<Medal>,
    val merchantId: Long? = null,
)
