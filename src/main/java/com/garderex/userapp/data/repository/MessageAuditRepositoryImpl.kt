/*
 * Fetches one page of audit messages from the remote API on the IO dispatcher and turns each
 * message into a domain notice. Each message's content field holds a JSON payload that is decoded
 * for the notice's fields. The request and the mapping both run inside safeApiCall, and its
 * ApiResult is what callers receive.
 */
package com.garderex.userapp.data.repository

import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.core.network.appJson
import com.garderex.userapp.core.network.safeApiCall
import com.garderex.userapp.core.util.DispatcherProvider
import com.garderex.userapp.data.remote.api.MessageAuditApi
import com.garderex.userapp.data.remote.dto.MessageAuditContentDto
import com.garderex.userapp.domain.model.MessageAuditNotice
import com.garderex.userapp.domain.model.MessageAuditPage
import com.garderex.userapp.domain.repository.MessageAuditRepository
import kotlinx.coroutines.withContext

class MessageAuditRepositoryImpl(
    private val api: MessageAuditApi,
    private val dispatchers: DispatcherProvider,
) : MessageAuditRepository {

    /**
     * page and limit go to the API unchanged, and total comes from the response rather than from
     * the size of the list.
     */
    override suspend fun getAuditMessages(page: Int, limit: Int): ApiResult<MessageAuditPage> =
        withContext(dispatchers.io) {
            safeApiCall {
                val response = api.getAuditMessages(page, limit)
                MessageAuditPage(
                    list = response.list.map { msg ->
                        // The content field carries a JSON payload; unparsable content is treated as absent.
                        val content = msg.content?.let {
                            // A payload that fails to decode gives null instead of failing the
                            // page, so bookId and userId become null and coverImage becomes empty.
                            runCatching { appJson.decodeFromString<MessageAuditContentDto>(it) }.getOrNull()
                        }
                        // A missing or blank reason, such as "  ", falls back to a fixed text, and
                        // a missing createTime becomes an empty string.
                        MessageAuditNotice(
                            id = msg.id,
                            bookId = content?.bookId,
                            userId = content?.userId,
                            coverImage = content?.coverImage.orEmpty(),
                            reason = content?.reason?.takeIf { it.isNotBlank() } ?: "审核未通过",
                            createTime = msg.createTime.orEmpty(),
                        )
                    },
                    total = response.total,
                )
            }
        }
}
