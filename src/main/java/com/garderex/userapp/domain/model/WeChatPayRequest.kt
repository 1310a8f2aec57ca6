/*
 * Holds the WeChat Pay request parameters; isComplete is true only when all seven fields are
 * non-blank.
 */
package com.garderex.userapp.domain.model

data class WeChatPayRequest(
    val appId: String,
    val partnerId: String,
    val prepayId: String,
    val packageValue: String,
    val nonceStr: String,
    val timestamp: String,
    val sign: String
) {
    /**
     * Whitespace-only values count as missing.
     */
    fun isComplete(): Boolean {
        return appId.isNotBlank() &&
            partnerId.isNotBlank() &&
            prepayId.isNotBlank() &&
            packageValue.isNotBlank() &&
            nonceStr.isNotBlank() &&
            timestamp.isNotBlank() &&
            sign.isNotBlank()
    }
}
