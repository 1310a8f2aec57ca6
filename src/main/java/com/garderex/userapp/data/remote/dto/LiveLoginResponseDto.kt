/*
 * Decodes the live-login response JSON into a DTO that maps its snake_case keys onto camelCase
 * properties, fills absent keys with empty strings, 0 or false, and then converts it into the
 * domain LiveSession.
 */
package com.garderex.userapp.data.remote.dto

import com.garderex.userapp.domain.model.LiveSession
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * 直播登录响应。
 *
 * 字段：
 *   - `live_token` + `expire_at`：通用凭证及其过期时间。
 *   - `anchor_token` + `anchor_expire_at`：主播凭证及其过期时间。
 *   - `merchant_token`：商家 token。
 *   - `merchant_approved` / `can_live`：用户身份标志。
 *
 * 缺省字段按空串 / 0 / false 处理；toDomain 按字段原样映射到 LiveSession。
 */
@Serializable
data class LiveLoginResponseDto(
    @SerialName("live_token") val token: String = "",
    @SerialName("expire_at") val expireAt: Long = 0L,
    @SerialName("merchant_token") val merchantToken: String = "",
    @SerialName("anchor_token") val anchorToken: String = "",
    @SerialName("anchor_expire_at") val anchorExpireAt: Long = 0L,
    @SerialName("merchant_approved") val merchantApproved: Boolean = false,
    @SerialName("can_live") val canLive: Boolean = false,
) {
    /**
     * Copies every field unchanged, with no checks, so a missing key arrives in LiveSession as an
     * empty token, zero expiry or false flag, indistinguishable from an explicit value.
     */
    fun toDomain(): LiveSession = LiveSession(
        token = token,
        expireAt = expireAt,
        merchantToken = merchantToken,
        anchorToken = anchorToken,
        anchorExpireAt = anchorExpireAt,
        merchantApproved = merchantApproved,
        canLive = canLive,
    )
}
