/*
 * Maps order-status, express and pay-type codes to Chinese labels, with a fallback for unknown
 * codes.
 */
package com.garderex.userapp.domain.model

fun groupBuyOrderStatusText(status: Int): String = when (status) {
    1 -> "待成团"
    2 -> "已完成"
    3 -> "已超时"
    4 -> "待确认"
    5 -> "待发货"
    6 -> "已成团"
    else -> "未知"
}
fun groupBuyExpressText(type: Int): String = when (type) {
    2 -> "顺丰陆运"
    3 -> "顺丰空运"
    4 -> "顺丰到付"
    else -> "--"
}
/**
 * Aliases share one label; matching is case-sensitive.
 */
fun groupBuyPayTypeText(type: String): String = when (type) {
    "alipay" -> "支付宝"
    "wechat", "weixin" -> "微信支付"
    "balance", "yue" -> "余额支付"
    else -> "--"
}
