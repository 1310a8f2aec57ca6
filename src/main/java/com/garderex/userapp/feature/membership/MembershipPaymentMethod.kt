/*
 * Payment options the user switches between through SelectPaymentMethod events.
 */
package com.garderex.userapp.feature.membership

/**
 * 会员中心支付方式。
 */
enum class MembershipPaymentMethod {
    ALIPAY,
    YIKE_ALIPAY,
    YIKE_WECHAT,
}
