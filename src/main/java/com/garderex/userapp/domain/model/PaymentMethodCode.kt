/*
 * Payment method codes carried as strings on the wire.
 */
package com.garderex.userapp.domain.model

enum class PaymentMethodCode {
    BALANCE,
    ALIPAY_DIRECT,
    YIKE_ALIPAY,
    YIKE_WECHAT,
    ALIPAY_TRANSFER,
    BANK_TRANSFER,
    ;

    companion object {
        /**
         * Matches the exact, case-sensitive constant name, so unknown or differently cased values
         * return null.
         */
        fun fromWireValue(value: String): PaymentMethodCode? = entries.firstOrNull { it.name == value }
    }
}
