/*
 * Persists pending outbox requests per namespace; enqueue may return null, and a body can be
 * rewritten by request id.
 */
package com.garderex.userapp.core.im.ims

interface ImsOutboxStore {
    suspend fun enqueue(request: ImsPendingRequest): ImsPendingRequest?
    suspend fun remove(namespace: String, requestId: String)
    suspend fun pending(namespace: String): List<ImsPendingRequest>
    suspend fun updateBody(namespace: String, requestId: String, body: String)
}
