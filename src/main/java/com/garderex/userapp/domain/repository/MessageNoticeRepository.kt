/*
 * Fetches per-user unread notice counts and pages of notices filtered by MessageNoticeType, with
 * the caller supplying page and limit.
 */
package com.garderex.userapp.domain.repository

import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.domain.model.MessageNoticePage
import com.garderex.userapp.domain.model.MessageNoticeType
import com.garderex.userapp.domain.model.MessageUnreadCounts

interface MessageNoticeRepository {
    suspend fun getUnreadCounts(userId: Long): ApiResult<MessageUnreadCounts>
    suspend fun getMessages(type: MessageNoticeType, page: Int, limit: Int): ApiResult<MessageNoticePage>
}
