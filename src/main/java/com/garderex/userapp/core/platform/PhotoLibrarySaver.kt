/*
 * Saves images into the system photo library (Pictures/Shuibei) through MediaStore, from bytes or
 * from an image URL, and reports the outcome as a CapabilityProbeResult whose message is shown to
 * the user. Like saveTestImageToPhotoLibrary, it needs Android 10 or later.
 */
package com.garderex.userapp.core.platform

import android.content.ContentValues
import android.os.Build
import android.provider.MediaStore
import com.garderex.userapp.core.util.currentTimeMillis
import com.garderex.userapp.core.util.toSafeUserMessage
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class PhotoLibrarySaver {
    val supportsImageBytes: Boolean get() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q

    suspend fun saveImageBytes(
        bytes: ByteArray,
        fileName: String = "shuibei_${currentTimeMillis()}.png",
        mimeType: String = "image/png",
    ): CapabilityProbeResult = withContext(Dispatchers.IO) {
        val context = AndroidImagePickerBridge.appContext
            ?: return@withContext CapabilityProbeResult(false, "相册功能未初始化")
        if (!supportsImageBytes) return@withContext CapabilityProbeResult(false, "当前系统版本不支持保存到相册")
        if (bytes.isEmpty()) return@withContext CapabilityProbeResult(false, "图片内容为空")
        val resolver = context.contentResolver
        val values = ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, fileName)
            put(MediaStore.Images.Media.MIME_TYPE, mimeType)
            put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/Shuibei")
            put(MediaStore.Images.Media.IS_PENDING, 1)
        }
        val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
            ?: return@withContext CapabilityProbeResult(false, "无法创建相册文件")
        try {
            checkNotNull(resolver.openOutputStream(uri)) { "写入图片失败" }.use { it.write(bytes) }
            values.clear()
            values.put(MediaStore.Images.Media.IS_PENDING, 0)
            resolver.update(uri, values, null, null)
            CapabilityProbeResult(true, "图片已保存到系统相册")
        } catch (cause: Exception) {
            // The unfinished entry is removed so no empty picture stays in the library.
            resolver.delete(uri, null, null)
            CapabilityProbeResult(false, cause.message.toSafeUserMessage("图片保存失败"))
        }
    }

    /** Downloads the image (up to MAX_IMAGE_BYTES) and saves it under a name taken from its type. */
    suspend fun saveImageFromUrl(url: String): CapabilityProbeResult {
        val download = withContext(Dispatchers.IO) {
            runCatching {
                val connection = URL(url).openConnection()
                val mime = connection.contentType?.substringBefore(';')?.takeIf { it.startsWith("image/") } ?: "image/jpeg"
                mime to connection.getInputStream().use { it.readBytesLimited(MAX_IMAGE_BYTES) }
            }
        }
        val (mime, bytes) = download.getOrElse {
            return CapabilityProbeResult(false, it.message.toSafeUserMessage("图片下载失败"))
        }
        val extension = when {
            "png" in mime -> "png"
            "webp" in mime -> "webp"
            else -> "jpg"
        }
        return saveImageBytes(bytes, "shuibei_${currentTimeMillis()}.$extension", mime)
    }
}
