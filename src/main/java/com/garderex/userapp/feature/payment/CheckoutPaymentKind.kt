/*
 * Maps each payment kind to its display group; YikeAlipay and YikeWechat both fall under Online.
 */
package com.garderex.userapp.feature.payment

enum class CheckoutPaymentKind(val group: CheckoutPaymentGroup) {
    Balance(CheckoutPaymentGroup.Balance),
    Alipay(CheckoutPaymentGroup.Alipay),
    YikeAlipay(CheckoutPaymentGroup.Online),
    YikeWechat(CheckoutPaymentGroup.Online),
    Transfer(CheckoutPaymentGroup.Transfer)
}
