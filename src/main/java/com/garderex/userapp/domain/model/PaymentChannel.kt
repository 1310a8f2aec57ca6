/*
 * Channels a payment can go through: Alipay or bank card.
 */
package com.garderex.userapp.domain.model

enum class PaymentChannel {
    ALIPAY,
    BANK_CARD,
}
