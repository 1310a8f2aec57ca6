/*
 * Helpers for reading picked content: one reads a stream into memory with a byte cap, and one
 * looks up the display name of a URI.
 */
package com.garderex.userapp.core.platform

import android.content.ContentResolver
import android.net.Uri
import android.provider.OpenableColumns
import java.io.ByteArrayOutputStream
import java.io.InputStream

internal fun InputStream.readBytesLimited(maxBytes: Long): ByteArray {
    val output = ByteArrayOutputStream()
    val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
    var total = 0L
    while (true) {
        val read = read(buffer)
        if (read < 0) break
        total += read
        // The check runs before each chunk is buffered, so exactly maxBytes passes and one more
        // byte throws IllegalArgumentException; the caller owns and closes the stream.
        require(total <= maxBytes) { "文件超过大小限制" }
        output.write(buffer, 0, read)
    }
    return output.toByteArray()
}

internal fun ContentResolver.displayName(uri: Uri): String? =
    query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
        if (cursor.moveToFirst()) cursor.getString(0) else null
    }
