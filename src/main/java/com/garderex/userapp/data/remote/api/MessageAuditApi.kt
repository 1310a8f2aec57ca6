/*
 * Declares suspend calls for paged MessageAuditPageDto results, one of them taking a type, and
 * string-keyed unread counts for a user id.
 */
package com.garderex.userapp.data.remote.api

import com.garderex.userapp.data.remote.dto.MessageAuditPageDto

interface MessageAuditApi {
    suspend fun getMessages(type: Int, page: Int, limit: Int): MessageAuditPageDto
    suspend fun getAuditMessages(page: Int, limit: Int): MessageAuditPageDto
    suspend fun getUnreadCounts(userId: Long): Map<String, Long>
}
