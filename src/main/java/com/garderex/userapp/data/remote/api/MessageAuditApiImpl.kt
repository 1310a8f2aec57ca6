/*
 * Reads the message centre's notices from the business API: notice pages of one type, pages of
 * review results, and unread counts keyed by notice type.
 */
package com.garderex.userapp.data.remote.api

import com.garderex.userapp.core.network.unwrapEnvelope
import com.garderex.userapp.data.remote.dto.MessageAuditPageDto
import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.request.parameter

class MessageAuditApiImpl(private val client: HttpClient) : MessageAuditApi {

    override suspend fun getMessages(type: Int, page: Int, limit: Int): MessageAuditPageDto =
        client.get("user/message/list") {
            parameter("type", type)
            parameter("page", page)
            parameter("limit", limit)
        }.unwrapEnvelope()

    override suspend fun getAuditMessages(page: Int, limit: Int): MessageAuditPageDto =
        client.get("user/message/audit/list") {
            parameter("page", page)
            parameter("limit", limit)
        }.unwrapEnvelope()

    override suspend fun getUnreadCounts(userId: Long): Map<String, Long> =
        client.get("user/message/unread") {
            parameter("uid", userId)
        }.unwrapEnvelope()
}
