/*
 * Immutable review-state snapshot; status stays a raw Int beside its text.
 */
package com.garderex.userapp.domain.model

data class LiveAnchorApplicationStatus(
    val applied: Boolean,
    val status: Int,
    val statusText: String,
    val rejectReason: String,
    val qrCode: String,
)
