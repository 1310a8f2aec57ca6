/*
 * Builds the v2 quote socket URL for one identity. Anonymous users get the public path, and
 * signed-in users get a ticket-based URL.
 */
package com.garderex.userapp.data.remote

import com.garderex.userapp.core.network.ApiConfig
import com.garderex.userapp.data.remote.api.GoldQuoteApi

internal suspend fun GoldQuoteWsClient.buildConnectV2Url(
    identity: GoldQuoteIdentity,
    api: GoldQuoteApi
): String {
    // Both checks throw if the identity changed before the build started.
    check(identity == activeIdentity) { "行情身份已变化" }
    check(identity == identityProvider()) { "行情身份已变化" }
    if (identity.userId == null) {
        return buildGoldQuoteV2WsUrl(
            javaRequestUrl = ApiConfig.baseUrl.removeSuffix("/api/front/"),
            wsPath = "/api/front/ws/gold-quote/v2/public"
        )
    }

    val ticketDto = api.getWsTicket()
    val ticket = ticketDto.ticket?.takeIf { it.isNotBlank() }
        ?: throw IllegalStateException("行情连接凭证获取失败")
    // Checked again after the ticket request, since the identity may have changed while it was
    // suspended.
    check(identity == activeIdentity && identity == identityProvider()) { "行情身份已变化" }
    return buildAuthenticatedGoldQuoteV2WsUrl(
        javaRequestUrl = ApiConfig.baseUrl.removeSuffix("/api/front/"),
        wsPath = ticketDto.wsPath?.takeIf { it.isNotBlank() }
            ?: "/api/front/ws/gold-quote/v2",
        ticket = ticket
    )
}
