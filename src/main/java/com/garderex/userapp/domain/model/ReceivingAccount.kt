/*
 * Pairs a metal code with optional Alipay and bank-card payout channels, where null means that
 * channel is absent.
 */
package com.garderex.userapp.domain.model

data class ReceivingAccount(
    val metalCode: Int,
    val alipay: AlipayChannel?,
    val bankCard: BankCardChannel?,
)
