/*
 * Holds WeChat prepay parameters read by kotlinx.serialization and maps them to a
 * WeChatPayRequest, giving null when the request is incomplete.
 */
package com.garderex.userapp.data.remote.dto

import com.garderex.userapp.domain.model.WeChatPayRequest
import kotlinx.serialization.Serializable

/** 微信预支付参数 */
@Serializable
data class WeChatPrepayDto(
    val appid: String? = null,
    val partnerId: String? = null,
    val prepayId: String? = null,
    val packageVal: String? = null,
    val nonceStr: String? = null,
    val timestamp: String? = null,
    val sign: String? = null,
) {
    /** 缺失字段按空串处理，参数不完整时返回 null */
    fun toDomainOrNull(): WeChatPayRequest? {
        // Missing fields become empty strings so construction always succeeds, and completeness is
        // judged afterwards.
        val d = WeChatPayRequest(
            appid.orEmpty(),
            partnerId.orEmpty(),
            prepayId.orEmpty(),
            packageVal.orEmpty(),
            nonceStr.orEmpty(),
            timestamp.orEmpty(),
            sign.orEmpty(),
        )
        // Returns null unless isComplete holds.
        return d.takeIf { it.isComplete() }
    }
}
