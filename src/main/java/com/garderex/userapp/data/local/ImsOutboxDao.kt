/*
 * Stores outbox requests through the database's generated queries, running every call on the io
 * dispatcher. enqueue does the lookup, quota check and insert in one transaction, so a retry with
 * the same namespace and requestId returns the stored row instead of adding a second one. pending
 * reloads the stored rows, updateBody rewrites a body in place and remove deletes an entry. Rows
 * become ImsPendingRequest through pendingRequest.
 */
package com.garderex.userapp.data.local

import com.garderex.userapp.core.im.ims.ImsOutboxStore
import com.garderex.userapp.core.im.ims.ImsPendingRequest
import com.garderex.userapp.core.util.DispatcherProvider
import kotlinx.coroutines.withContext

class ImsOutboxDao(
    private val database: AppDatabase,
    private val dispatchers: DispatcherProvider
) : ImsOutboxStore {
    private val queries: ImsOutboxQueries get() = database.imsOutboxQueries

    override suspend fun enqueue(request: ImsPendingRequest): ImsPendingRequest = withContext(
        dispatchers.io
    ) {
        // Keeping find, usage and insert in one transaction means that an exception thrown by
        // check rolls the transaction back and nothing is written.
        database.transactionWithResult {
            val existing: ImsOutboxEntity? = queries.find(request.namespace, request.requestId).executeAsOneOrNull()
            // The body is not part of this match, so a retry whose body differs still passes and
            // gets the stored row back.
            if (existing != null) {
                // A retry must carry exactly the same content as the stored request.
                check(
                    existing.conversationId == request.conversationId &&
                        existing.targetId == request.targetId &&
                        existing.path == request.path &&
                        existing.intent == request.intent &&
                        existing.mimeType == request.mimeType &&
                        (existing.mediaBytes contentEquals request.media)
                ) { "重试请求与原始消息不一致" }
                // The stored copy is returned, including any body that updateBody has written
                // since.
                return@transactionWithResult existing.pendingRequest()
            }
            val usage = queries.usage().executeAsOne()
            // A null media counts as 0 bytes. For example, 19 rows holding 60 MiB plus 5 MiB of
            // new media gives 65 MiB, so the check fails.
            val mediaBytes = request.media?.size ?: 0
            // The outbox holds fewer than 20 entries and at most 64 MiB in total.
            check(usage.rowsCount < 20 && usage.bytesCount + mediaBytes <= 64 * 1024 * 1024) {
                "待确认内容过多，请先恢复之前的发送"
            }
            queries.insert(
                request.namespace,
                request.requestId,
                request.conversationId,
                request.targetId,
                request.path,
                request.intent,
                request.body,
                request.media,
                request.mimeType,
                request.createdAt
            )
            // On a fresh insert the caller's own request object is returned unchanged.
            request
        }
    }

    override suspend fun pending(namespace: String): List<ImsPendingRequest> = withContext(dispatchers.io) {
        queries.pending(namespace).executeAsList().map { it.pendingRequest() }
    }

    override suspend fun updateBody(namespace: String, requestId: String, body: String): Unit =
        withContext(dispatchers.io) {
            queries.updateBody(body, namespace, requestId)
        }

    override suspend fun remove(namespace: String, requestId: String): Unit = withContext(dispatchers.io) {
        queries.remove(namespace, requestId)
    }

    /**
     * The entity's requestBody and mediaBytes map to the request's body and media.
     */
    private fun ImsOutboxEntity.pendingRequest() = ImsPendingRequest(
        namespace = namespace,
        requestId = requestId,
        conversationId = conversationId,
        targetId = targetId,
        path = path,
        intent = intent,
        body = requestBody,
        media = mediaBytes,
        mimeType = mimeType,
        createdAt = createdAt
    )
}
