/*
 * Describes one pending live-mall payment as a serializable record: the order, the live room and
 * session to return to, payment details and progress flags.
 */
package com.garderex.userapp.data.local

import kotlinx.serialization.Serializable

/**
 * When decoding, fields with defaults may be absent, but userId, orderNo, liveSources, createdAtMs
 * and processId are required.
 */
@Serializable
internal data class StoredPendingLiveMallPayment(
    val userId: Long,
    val orderNo: String,
    val returnLiveRoomId: Long = 0L,
    val returnLiveSessionId: Long = 0L,
    val liveSources: List<StoredLiveSource>,
    val payType: String = "",
    val yikePaymentNo: String = "",
    val yikeManualReview: Boolean = false,
    val paymentConfirmed: Boolean = false,
    val resultPresented: Boolean = false,
    val createdAtMs: Long,
    val processId: Long,
)
