/*
 * Builds links that open the Yike cashier page: a WeChat mini-program path, or an Alipay startapp
 * scheme URI. Both reject blank paymentNo or checkoutToken via require, and URL-encode each value
 * so it cannot break the query.
 */
package com.garderex.userapp.core.platform

import io.ktor.http.encodeURLParameter

const val YIKE_WECHAT_ORIGINAL_ID = "YOUR_WECHAT_MINI_PROGRAM_ORIGINAL_ID"
const val YIKE_WECHAT_MINI_PROGRAM_TYPE_RELEASE = 0

private const val YIKE_CASHIER_PAGE = "pages/yike_lite/index"
private const val YIKE_ALIPAY_APP_ID = "YOUR_ALIPAY_APP_ID"

fun buildYikeWechatCashierPath(paymentNo: String, checkoutToken: String): String {
    require(paymentNo.isNotBlank()) { "收银台订单号缺失" }
    require(checkoutToken.isNotBlank()) { "收银台支付凭证缺失" }
    return buildString {
        append(YIKE_CASHIER_PAGE)
        append("?paymentNo=")
        append(paymentNo.encodeURLParameter())
        append("&checkoutToken=")
        append(checkoutToken.encodeURLParameter())
        append("&platform=WECHAT")
    }
}

fun buildYikeAlipayCashierScheme(paymentNo: String, checkoutToken: String): String {
    require(paymentNo.isNotBlank()) { "收银台订单号缺失" }
    require(checkoutToken.isNotBlank()) { "收银台支付凭证缺失" }
    val page = buildString {
        append(YIKE_CASHIER_PAGE)
        append("?paymentNo=")
        append(paymentNo.encodeURLParameter())
        append("&checkoutToken=")
        append(checkoutToken.encodeURLParameter())
        append("&platform=ALIPAY")
    }.encodeURLParameter()
    return "alipays://platformapi/startapp?appId=$YIKE_ALIPAY_APP_ID&page=$page"
}
