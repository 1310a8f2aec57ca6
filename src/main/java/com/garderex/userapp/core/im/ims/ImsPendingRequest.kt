/*
 * One queued outbound request keyed by namespace and request id; body defaults to intent, and
 * media with its MIME type is optional.
 */
package com.garderex.userapp.core.im.ims

import com.garderex.userapp.core.util.currentTimeMillis

data class ImsPendingRequest(
    val namespace: String,
    val requestId: String,
    val conversationId: String,
    val targetId: String,
    val path: String,
    val intent: String,
    val body: String = intent,
    val media: ByteArray? = null,
    val mimeType: String? = null,
    val createdAt: Long = currentTimeMillis(),
)
