/*
 * Checkout payment groups; their declaration order sets the tab order in
 * CheckoutPaymentState.groups.
 */
package com.garderex.userapp.feature.payment

enum class CheckoutPaymentGroup(val title: String) {
    Balance("余额支付"),
    Alipay("支付宝支付"),
    Online("在线支付"),
    Transfer("转账支付")
}
