/*
 * Lists the payment methods a postal transfer report accepts, currently Alipay only.
 */
package com.garderex.userapp.feature.wallet

/** 邮政转账申报支持的支付方式。 */
enum class PostalReportPaymentMethod {
    ALIPAY,
}
