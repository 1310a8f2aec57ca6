/*
 * The payment channels that can be queried, each with the string the backend uses.
 */
package com.garderex.userapp.domain.model

enum class MallPaymentQueryChannel(val backendValue: String) {
    ALIPAY("alipay"),
    WECHAT_APP("weixinApp");

    /**
     * WeChat accepts both the plain and the app-specific pay type strings.
     */
    fun matchesOrderPayType(payType: String): Boolean = when (this) {
        ALIPAY -> payType == "alipay"
        WECHAT_APP -> payType == "weixin" || payType == "weixinApp"
    }

    companion object {
        /**
         * Unknown strings give null, and both WeChat strings map to WECHAT_APP.
         */
        fun fromBackendValue(value: String): MallPaymentQueryChannel? = when (value) {
            "alipay" -> ALIPAY
            "weixin", "weixinApp" -> WECHAT_APP
            else -> null
        }
    }
}
