/*
 * Reads message notices through MessageAuditApi on the IO dispatcher: each record's content field
 * holds a JSON payload decoded into the notice's fields, and unread counts come keyed by notice
 * type code (the review results under code 4).
 */
package com.garderex.userapp.data.repository

import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.core.network.appJson
import com.garderex.userapp.core.network.safeApiCall
import com.garderex.userapp.core.util.DispatcherProvider
import com.garderex.userapp.data.remote.api.MessageAuditApi
import com.garderex.userapp.data.remote.dto.MessageNoticeContentDto
import com.garderex.userapp.domain.model.MessageNotice
import com.garderex.userapp.domain.model.MessageNoticePage
import com.garderex.userapp.domain.model.MessageNoticeType
import com.garderex.userapp.domain.model.MessageUnreadCounts
import com.garderex.userapp.domain.repository.MessageNoticeRepository
import kotlinx.coroutines.withContext

class MessageNoticeRepositoryImpl(
    private val api: MessageAuditApi,
    private val dispatchers: DispatcherProvider,
) : MessageNoticeRepository {

    override suspend fun getUnreadCounts(userId: Long): ApiResult<MessageUnreadCounts> =
        withContext(dispatchers.io) {
            safeApiCall {
                val counts = api.getUnreadCounts(userId)
                MessageUnreadCounts(
                    comment = counts[MessageNoticeType.COMMENT.code.toString()] ?: 0,
                    like = counts[MessageNoticeType.LIKE.code.toString()] ?: 0,
                    follow = counts[MessageNoticeType.FOLLOW.code.toString()] ?: 0,
                    audit = counts[AUDIT_TYPE_CODE] ?: 0,
                )
            }
        }

    override suspend fun getMessages(type: MessageNoticeType, page: Int, limit: Int): ApiResult<MessageNoticePage> =
        withContext(dispatchers.io) {
            safeApiCall {
                val response = api.getMessages(type.code, page, limit)
                MessageNoticePage(
                    items = response.list.map { msg ->
                        // Unparsable content leaves every payload field empty rather than failing the page.
                        val content = msg.content?.let {
                            runCatching { appJson.decodeFromString<MessageNoticeContentDto>(it) }.getOrNull()
                        }
                        MessageNotice(
                            id = msg.id,
                            type = type,
                            userId = content?.userId,
                            nickname = content?.nickname?.takeIf { it.isNotBlank() } ?: msg.nickName.orEmpty(),
                            avatarUrl = content?.avatar?.takeIf { it.isNotBlank() },
                            description = when (type) {
                                MessageNoticeType.COMMENT -> if (content?.isReplyBook == false) "回复了你的评论" else "评论了你的作品"
                                MessageNoticeType.LIKE -> "赞了你的作品"
                                MessageNoticeType.FOLLOW -> "关注了你"
                            },
                            content = content?.content,
                            originContent = content?.originContent,
                            isReplyBook = content?.isReplyBook,
                            bookId = content?.bookId,
                            bookType = content?.bookType,
                            coverImage = content?.coverImage?.takeIf { it.isNotBlank() },
                            createTime = msg.createTime.orEmpty(),
                            followed = content?.followMark ?: false,
                        )
                    },
                    total = response.total,
                )
            }
        }

    private companion object {
        const val AUDIT_TYPE_CODE = "4"
    }
}
