/*
 * Lists recharge methods, and RechargeAccount.number takes the card number only for BANK_TRANSFER.
 */
package com.garderex.userapp.domain.model

enum class RechargeMethod {
    ALIPAY_TRANSFER,
    BANK_TRANSFER,
    ALIPAY_DIRECT,
    YIKE_ALIPAY,
    YIKE_WECHAT,
}
