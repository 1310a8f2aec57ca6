/*
 * Groups one verification entry's name, card number, front and back strings, an integer status and
 * its message.
 */
package com.garderex.userapp.domain.model

data class IdentityVerificationRecord(
    val id: Long,
    val realName: String,
    val cardId: String,
    val idCardFront: String,
    val idCardBack: String,
    val status: Int,
    val approveMessage: String
)
