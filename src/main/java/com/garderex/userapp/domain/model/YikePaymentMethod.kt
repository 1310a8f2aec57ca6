/*
 * Lists the two Yike methods with their wire value, app type and platform strings; fromWireValue
 * returns the method whose wire value matches exactly, else null.
 */
package com.garderex.userapp.domain.model

enum class YikePaymentMethod(
    val wireValue: String,
    val appType: String,
    val platform: String,
) {
    ALIPAY(
        wireValue = "YIKE_ALIPAY",
        appType = "ALIPAYSW",
        platform = "ALIPAY",
    ),
    WECHAT(
        wireValue = "YIKE_WECHAT",
        appType = "WECHATAPPLET",
        platform = "WECHAT",
    );

    companion object {
        fun fromWireValue(value: String): YikePaymentMethod? =
            entries.firstOrNull { it.wireValue == value }
    }
}
