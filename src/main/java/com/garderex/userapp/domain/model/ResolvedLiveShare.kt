/*
 * Holds the live room that a share code resolves to, including its status and current session id.
 */
package com.garderex.userapp.domain.model

data class ResolvedLiveShare(
    val code: String,
    val roomId: Long,
    val title: String,
    val anchorName: String,
    val coverImg: String,
    val status: LiveRoomStatus,
    val currentSessionId: Long,
)
