/*
 * Builds unpredictable payment request tokens and turns an image URL into small thumbnail bytes
 * for sharing. loadWeChatThumbnail downloads the image on the IO dispatcher with a size cap and
 * decodes it into a bitmap. It then passes the bitmap to useAsWeChatThumbnail, which downscales
 * it, compresses it and recycles it. Every failure ends in null, and only coroutine cancellation
 * escapes as an exception.
 */
package com.garderex.userapp.core.platform

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.SecureRandom
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// The token guards payment callbacks against forged results, so it must not be predictable.
private val paymentTokenRandom = SecureRandom()

/**
 * Two random 64-bit values follow a fixed prefix, each written as unsigned hex; toULong keeps
 * minus signs out, so -1 becomes ffffffffffffffff.
 */
internal fun newWeChatPaymentRequestToken(): String =
    "sbbyg_pay_${paymentTokenRandom.nextLong().toULong().toString(16)}_${paymentTokenRandom.nextLong().toULong().toString(16)}"

/**
 * Raw download cap of 5,242,880 bytes.
 */
private const val MAX_THUMB_DOWNLOAD_BYTES = 5 * 1024 * 1024
/**
 * Largest accepted thumbnail, 61,440 bytes.
 */
private const val WECHAT_THUMB_LIMIT_BYTES = 60 * 1024
private const val WECHAT_THUMB_SIDE_PX = 150

/**
 * Returns null for non-http(s) URLs, oversized or undecodable downloads, and any thrown error.
 */
internal suspend fun loadWeChatThumbnail(url: String): ByteArray? = withContext(Dispatchers.IO) {
    if (!url.startsWith("http://", ignoreCase = true) && !url.startsWith("https://", ignoreCase = true)) {
        return@withContext null
    }
    try {
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            connection.connectTimeout = 3_000
            connection.readTimeout = 3_000
            connection.instanceFollowRedirects = true
            connection.inputStream.use { stream ->
                val bytes = ByteArrayOutputStream().use { buffer ->
                    val data = ByteArray(DEFAULT_BUFFER_SIZE)
                    var total = 0
                    while (true) {
                        val read = stream.read(data)
                        if (read < 0) break
                        total += read
                        // Stops as soon as the running total passes the cap, before the last chunk
                        // is buffered.
                        if (total > MAX_THUMB_DOWNLOAD_BYTES) return@withContext null
                        buffer.write(data, 0, read)
                    }
                    buffer.toByteArray()
                }
                // A null decode result skips conversion and yields null.
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.useAsWeChatThumbnail()
            }
        } finally {
            // Runs in finally, so the connection is closed even on the early oversize return.
            connection.disconnect()
        }
    } catch (cancellation: CancellationException) {
        // Rethrown so a cancelled coroutine stops instead of being turned into null by the
        // catch-all below.
        throw cancellation
    } catch (error: Throwable) {
        null
    }
}

internal fun Bitmap.useAsWeChatThumbnail(preserveAlpha: Boolean = false): ByteArray? {
    // Fits the longest side to 150 px: 600x300 gives scale 0.25, so 150x75; the 1 avoids dividing
    // by zero, and smaller images keep scale 1.
    val scale = minOf(1f, WECHAT_THUMB_SIDE_PX.toFloat() / maxOf(width, height, 1))
    val scaled = if (scale < 1f) {
        Bitmap.createScaledBitmap(
            this,
            maxOf((width * scale).toInt(), 1),
            maxOf((height * scale).toInt(), 1),
            true,
        )
    } else {
        this
    }
    try {
        if (preserveAlpha) {
            val bytes = ByteArrayOutputStream()
                .use { stream ->
                    scaled.compress(Bitmap.CompressFormat.PNG, 100, stream)
                    stream.toByteArray()
                }
            // PNG has no quality setting to lower, so output over the limit just becomes null.
            return bytes.takeIf { it.size <= WECHAT_THUMB_LIMIT_BYTES }
        }
        // Lower the JPEG quality step by step (down to 35) until the thumbnail fits WeChat's size limit.
        var quality = 85
        while (true) {
            val bytes = ByteArrayOutputStream()
                .use { stream ->
                    scaled.compress(Bitmap.CompressFormat.JPEG, quality, stream)
                    stream.toByteArray()
                }
            // Tries qualities 85, 75, 65, 55, 45 and 35; if 35 is still too large, the result is
            // null.
            if (bytes.size <= WECHAT_THUMB_LIMIT_BYTES || quality <= 35) {
                return bytes.takeIf { it.size <= WECHAT_THUMB_LIMIT_BYTES }
            }
            quality -= 10
        }
    } finally {
        // Both the scaled copy and the receiver are recycled, so the caller's bitmap is unusable
        // afterwards.
        if (scaled !== this) scaled.recycle()
        recycle()
    }
}
