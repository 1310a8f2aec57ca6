/*
 * Holds one stored outbox row: the request's keys and routing fields, its body, optional media
 * bytes and creation time.
 */
package com.garderex.userapp.data.local

data class ImsOutboxEntity(
    val namespace: String,
    val requestId: String,
    val conversationId: String,
    val targetId: String,
    val path: String,
    val intent: String,
    val requestBody: String,
    val mediaBytes: ByteArray?,
    val mimeType: String?,
    val createdAt: Long
)
