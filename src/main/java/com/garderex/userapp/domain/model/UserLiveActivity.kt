/*
 * Pairs an anchor flag with live rooms and a separate total.
 */
package com.garderex.userapp.domain.model

data class UserLiveActivity(
    val anchor: Boolean,
    val rooms: List<LiveRoom>,
    val total: Long,
)
