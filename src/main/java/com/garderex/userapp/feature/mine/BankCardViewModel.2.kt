/*
 * Holds a fixed list of common bank names and a cleaner for typed bank card numbers.
 */
package com.garderex.userapp.feature.mine

internal val COMMON_BANK_NAMES = listOf(
    "中国工商银行",
    "中国农业银行",
    "中国银行",
    "中国建设银行",
    "交通银行",
    "中国邮政储蓄银行",
    "招商银行",
    "中信银行",
    "中国光大银行",
    "华夏银行",
    "中国民生银行",
    "广发银行",
    "平安银行",
    "兴业银行",
    "上海浦东发展银行",
    "浙商银行",
    "渤海银行",
    "恒丰银行",
    "北京银行",
    "上海银行",
    "江苏银行",
    "宁波银行",
    "南京银行",
    "杭州银行",
)

/**
 * Drops every non-digit, then keeps at most 19 digits, e.g. "6222 0200-1234" becomes
 * "622202001234".
 */
internal fun sanitizeBankCardNumber(value: String): String =
    value.filter(Char::isDigit).take(19)
