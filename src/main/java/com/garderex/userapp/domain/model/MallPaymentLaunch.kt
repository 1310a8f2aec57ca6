/*
 * The three ways a mall payment is launched, each with the data it needs.
 */
package com.garderex.userapp.domain.model

sealed interface MallPaymentLaunch {
    data class WeChat(val request: WeChatPayRequest) : MallPaymentLaunch
    data class Alipay(val orderInfo: String) : MallPaymentLaunch
    data object Balance : MallPaymentLaunch
}
