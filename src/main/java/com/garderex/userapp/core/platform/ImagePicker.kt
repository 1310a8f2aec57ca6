/*
 * Turns images picked through AndroidImagePickerBridge into PickedImage values by reading each URI
 * through the content resolver, capped at MAX_IMAGE_BYTES. Each image gets a MIME type and a
 * generated file name. A missing context, failed read or oversized file drops only that image.
 */
package com.garderex.userapp.core.platform

import android.net.Uri
import android.util.Log
import com.garderex.userapp.core.util.currentTimeMillis

class ImagePicker {
    suspend fun pickImage(): PickedImage? =
        readPickedImage(AndroidImagePickerBridge.await() ?: return null, index = 0)

    /**
     * A negative maxCount becomes zero, which gives an empty list; the index is the position
     * before filtering, so names in one batch stay distinct even when a read fails.
     */
    suspend fun pickImages(maxCount: Int): List<PickedImage> =
        AndroidImagePickerBridge.awaitMultiple()
            .take(maxCount.coerceAtLeast(0))
            .mapIndexedNotNull { index, uri -> readPickedImage(uri, index) }

    private fun readPickedImage(uri: Uri, index: Int): PickedImage? {
        val context = AndroidImagePickerBridge.appContext ?: return null
        val resolver = context.contentResolver
        val mime = resolver.getType(uri) ?: "image/jpeg"
        // The size limit throws inside runCatching, so an oversized file returns null, as does a
        // null stream.
        val bytes = runCatching { resolver.openInputStream(uri)?.use { it.readBytesLimited(MAX_IMAGE_BYTES) } }
            .onFailure { Log.w("ImagePicker", "Read failed: ${it::class.simpleName}") }
            .getOrNull() ?: return null
        Log.d("ImagePicker", "Read selected image bytes=${bytes.size}")
        // This matches on a substring, so "image/png" gives png and "image/heic" falls back to
        // jpg.
        val extension = when {
            "png" in mime -> "png"
            "webp" in mime -> "webp"
            else -> "jpg"
        }
        return PickedImage(bytes, "image_${currentTimeMillis()}_$index.$extension", mime)
    }
}
