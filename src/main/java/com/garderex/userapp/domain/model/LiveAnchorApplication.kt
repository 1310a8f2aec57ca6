/*
 * Immutable value holding the personal, identity-document and bank details given for a live anchor
 * application.
 */
package com.garderex.userapp.domain.model

data class LiveAnchorApplication(
    val realName: String,
    val phone: String,
    val idCard: String,
    val idCardFront: String,
    val idCardBack: String,
    val applyReason: String,
    val bankCardNumber: String,
    val bankCardHolder: String,
    val bankName: String,
)
