/*
 * Payment channel passed to PaymentRepository.createPaymentOrder when creating an order.
 */
package com.garderex.userapp.feature.payment

enum class PayMethod {
    ALIPAY,
    WECHAT_PAY,
}
