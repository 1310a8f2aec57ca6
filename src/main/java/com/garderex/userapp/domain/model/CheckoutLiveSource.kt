/*
 * Pairs a live room id with a session id; the zero defaults leave isValid false, and so does
 * roomId 5 with sessionId 0.
 */
package com.garderex.userapp.domain.model

/** Live room and session a checkout came from; valid only when both ids are positive. */
data class CheckoutLiveSource(
    val roomId: Long = 0L,
    val sessionId: Long = 0L,
) {
    val isValid: Boolean get() = roomId > 0L && sessionId > 0L
}
