/*
 * Alipay channel details: the holder's name and the account.
 */
package com.garderex.userapp.domain.model

data class AlipayChannel(
    val holderName: String,
    val account: String,
)
