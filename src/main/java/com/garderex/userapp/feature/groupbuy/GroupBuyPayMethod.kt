/*
 * Pay methods for group-buy orders, each with value and label.
 */
package com.garderex.userapp.feature.groupbuy

enum class GroupBuyPayMethod(val value: String, val label: String) { BALANCE("yue", "余额支付"), ALIPAY("alipay", "支付宝") }
