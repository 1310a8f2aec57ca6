/*
 * Maps each payment launch to its query channel, or to null for balance payment.
 */
package com.garderex.userapp.domain.model

val MallPaymentLaunch.queryChannel: MallPaymentQueryChannel?
    get() = when (this) {
        is MallPaymentLaunch.WeChat -> MallPaymentQueryChannel.WECHAT_APP
        is MallPaymentLaunch.Alipay -> MallPaymentQueryChannel.ALIPAY
        // Balance payment has no external channel.
        MallPaymentLaunch.Balance -> null
    }
