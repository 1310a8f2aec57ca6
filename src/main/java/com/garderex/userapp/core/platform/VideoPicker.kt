/*
 * Lets the user pick a video through AndroidVideoPickerBridge, reads its duration and a
 * first-frame JPEG thumbnail, then re-encodes it to an H.264/AAC MP4 at a fixed bitrate with
 * Media3 Transformer. If the video is over the duration limit, it returns empty bytes so the
 * caller rejects it by duration alone. If re-encoding fails, the original file's bytes are read
 * instead. compressVideo turns the Transformer listener callbacks into a suspend result through a
 * temporary file in the cache directory.
 */
package com.garderex.userapp.core.platform

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri

import androidx.media3.common.MediaItem
import androidx.media3.transformer.Composition
import androidx.media3.transformer.DefaultEncoderFactory
import androidx.media3.transformer.ExportException
import androidx.media3.transformer.ExportResult
import androidx.media3.transformer.Transformer
import androidx.media3.transformer.VideoEncoderSettings

import com.garderex.userapp.core.util.currentTimeMillis

import java.io.ByteArrayOutputStream
import java.io.File

import kotlinx.coroutines.suspendCancellableCoroutine

import kotlin.coroutines.resume

class VideoPicker {
    suspend fun pickVideo(): PickedVideo? {
        // A null result, from no selection or from no app context, ends the pick with null before
        // any media is read.
        val uri = AndroidVideoPickerBridge.await() ?: return null
        val context = AndroidVideoPickerBridge.appContext ?: return null
        val resolver = context.contentResolver
        // A null duration, meaning unreadable metadata, skips the length check below, so such a
        // video still goes on to compression.
        val durationMillis = readDurationMillis(context, uri)
        val thumbnail = extractThumbnail(context, uri)

        // Too long: return an empty placeholder so the caller can reject it by duration.
        if (durationMillis != null && durationMillis > ARTICLE_VIDEO_MAX_DURATION_MILLIS) {
            return PickedVideo(
                bytes = byteArrayOf(),
                fileName = "video.mp4",
                mimeType = "video/mp4",
                durationMillis = durationMillis,
                thumbnail = thumbnail,
            )
        }

        val compressed = compressVideo(context, uri)
        // The MIME type comes from the resolver only when raw bytes are sent. For example, a
        // failed re-encode of a file the resolver reports as video/quicktime keeps that type.
        val mimeType = if (compressed != null) "video/mp4" else resolver.getType(uri) ?: "video/mp4"
        // Fall back to the original file when re-encoding fails.
        val bytes = compressed ?: runCatching {
            // A missing stream or any read exception becomes null, and the whole pick returns
            // null.
            resolver.openInputStream(uri)?.use { input ->
                input.readBytesLimited(209_715_200L)
            }
        }.getOrNull() ?: return null
        // Following the example above, video/quicktime maps to mov, while a compressed result is
        // always mp4.
        val extension = if (compressed != null) "mp4" else extensionForMimeType(mimeType)
        return PickedVideo(
            bytes = bytes,
            fileName = "video_${currentTimeMillis()}.$extension",
            mimeType = mimeType,
            durationMillis = durationMillis,
            thumbnail = thumbnail,
        )
    }

    /**
     * Returns null when the source can't be opened or the duration key is absent or not numeric.
     * The retriever is released on every path.
     */
    private fun readDurationMillis(context: Context, uri: Uri): Long? {
        val retriever = MediaMetadataRetriever()
        return try {
            retriever.setDataSource(context, uri)
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull()
        } catch (_: Exception) {
            null
        } finally {
            retriever.release()
        }
    }

    private suspend fun compressVideo(context: Context, uri: Uri): ByteArray? =
        suspendCancellableCoroutine { continuation ->
            val outputFile = File.createTempFile("article_video_", ".mp4", context.cacheDir)
            // Only the unique cache path is kept. The empty placeholder file is removed before the
            // export writes to that path.
            outputFile.delete()

            val transformer = Transformer.Builder(context)
                .setVideoMimeType("video/avc")
                .setAudioMimeType("audio/mp4a-latm")
                .setEncoderFactory(
                    DefaultEncoderFactory.Builder(context)
                        .setRequestedVideoEncoderSettings(
                            VideoEncoderSettings.Builder()
                                .setBitrate(VIDEO_UPLOAD_BITRATE)
                                .build(),
                        )
                        .build(),
                )
                .addListener(object : Transformer.Listener {
                    // Reads the export back into memory and always deletes the temp file, so only
                    // the byte array outlives the export.
                    override fun onCompleted(composition: Composition, exportResult: ExportResult) {
                        val bytes = runCatching {
                            outputFile.inputStream().use { it.readBytesLimited(209_715_200L) }
                        }.getOrNull()
                        outputFile.delete()
                        // The isActive guard prevents resuming after cancellation or a second
                        // resume if several callbacks fire.
                        if (continuation.isActive) continuation.resume(bytes)
                    }

                    override fun onError(
                        composition: Composition,
                        exportResult: ExportResult,
                        exportException: ExportException,
                    ) {
                        outputFile.delete()
                        if (continuation.isActive) continuation.resume(null)
                    }
                })
                .build()

            // Cancelling the caller's coroutine stops the export and removes any partial output.
            continuation.invokeOnCancellation {
                transformer.cancel()
                outputFile.delete()
            }

            // Covers start throwing synchronously; in that case no listener callback will resume
            // the continuation.
            runCatching {
                transformer.start(MediaItem.fromUri(uri), outputFile.absolutePath)
            }.onFailure {
                outputFile.delete()
                if (continuation.isActive) continuation.resume(null)
            }
        }

    private fun extensionForMimeType(mimeType: String): String = when {
        mimeType.contains("quicktime") -> "mov"
        mimeType.contains("webm") -> "webm"
        else -> "mp4"
    }

    private fun extractThumbnail(context: Context, uri: Uri): PickedImage? {
        val retriever = MediaMetadataRetriever()
        try {
            retriever.setDataSource(context, uri)
            // Takes the sync frame nearest time zero; no frame means no thumbnail.
            val bitmap = retriever.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC) ?: return null
            return try {
                val bytes = ByteArrayOutputStream().use { out ->
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out)
                    // Quality 85 trades some detail for a smaller cover image.
                    out.toByteArray()
                }
                PickedImage(
                    bytes = bytes,
                    fileName = "cover_${currentTimeMillis()}.jpg",
                    mimeType = "image/jpeg",
                )
            } finally {
                // Recycled only after compress has copied the pixels into JPEG bytes.
                bitmap.recycle()
            }
        } catch (_: Exception) {
            return null
        } finally {
            retriever.release()
        }
    }

    private companion object {
        /**
         * Requested encoder bitrate in bits per second, which is 2 Mbps.
         */
        const val VIDEO_UPLOAD_BITRATE = 2_000_000
    }
}
