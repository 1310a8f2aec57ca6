/*
 * Immutable snapshot of session state; every field has a default, so ImsSessionState() is an
 * empty, unowned, non-closing state.
 */
package com.garderex.userapp.core.im.ims

data class ImsSessionState(
    val owned: Boolean = false,
    val status: String = "",
    val queuePosition: Long = 0,
    val waitingSeconds: Long = 0,
    val peerReadSeq: Long = 0,
    val closing: Boolean = false,
    val conversationId: String = "",
    val roundId: String? = null,
)
