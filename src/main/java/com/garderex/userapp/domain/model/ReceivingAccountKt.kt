/*
 * Works out which payout channels a receiving account offers by checking which of its channel
 * fields are non-null.
 */
@file:JvmName("ReceivingAccountKt")

package com.garderex.userapp.domain.model

/**
 * The order is fixed, Alipay first and then bank card, and an account with neither channel yields
 * an empty list.
 */
fun resolveChannels(account: ReceivingAccount): List<PaymentChannel> {
    val channels = mutableListOf<PaymentChannel>()
    if (account.alipay != null) channels.add(PaymentChannel.ALIPAY)
    if (account.bankCard != null) channels.add(PaymentChannel.BANK_CARD)
    return channels
}
