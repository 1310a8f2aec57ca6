/*
 * Lets the user pick an avatar from the gallery or camera, crops it, and returns the cropped bytes
 * as a JPEG PickedImage. It returns null if any step is cancelled or unavailable. The chosen image
 * is copied into a temporary cache file and handed to the cropper through a FileProvider URI. The
 * cropped result is then read back under a 15 MB limit. Nested finally blocks delete the cropped
 * output, the staged source and any camera capture, whether the call succeeds, returns null or
 * throws.
 */
package com.garderex.userapp.core.platform

import android.net.Uri
import androidx.core.content.FileProvider
import com.garderex.userapp.core.util.currentTimeMillis
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class AvatarImagePicker {
    suspend fun pickAndCrop(source: AvatarImageSource): PickedImage? {
        // Without an application context nothing can be resolved, so the call ends before any
        // picker or permission prompt appears.
        val context = AndroidAvatarCropBridge.appContext ?: return null
        var capturedFile: File? = null
        val sourceUri: Uri = when (source) {
            AvatarImageSource.GALLERY -> AndroidImagePickerBridge.await()
            AvatarImageSource.CAMERA -> {
                val status = PermissionManager().request(
                    permission = AppPermission.CAMERA,
                    purpose = PermissionPurpose.TAKE_AVATAR,
                )
                // A denied camera permission ends quietly with null rather than throwing.
                if (status != PermissionStatus.GRANTED) return null
                val file = AndroidCameraBridge.await() ?: return null
                // Kept so the outer finally can delete the capture once cropping is done.
                capturedFile = file
                FileProvider.getUriForFile(
                    context,
                    "${context.packageName}.fileprovider",
                    file,
                )
            }
        } ?: return null

        val sourceDir = File(context.cacheDir, "avatar_crop").apply { mkdirs() }
        val sourceFile = File.createTempFile("source_", ".image", sourceDir)
        try {
            // Stage the picked image in the cache so the cropper can read it through the FileProvider.
            withContext(Dispatchers.IO) {
                // A null stream makes requireNotNull throw, as do the size and emptiness checks in
                // copyAvatarSource; the exception reaches the caller after cleanup.
                context.contentResolver.openInputStream(sourceUri).use { input ->
                    requireNotNull(input) { "Selected image cannot be opened" }
                    sourceFile.outputStream().use { output ->
                        copyAvatarSource(input, output)
                    }
                }
            }
            val croppedUri = AndroidAvatarCropBridge.crop(
                FileProvider.getUriForFile(
                    context,
                    "${context.packageName}.fileprovider",
                    sourceFile,
                )
            ) ?: return null
            try {
                // A missing stream returns null; output over the 15 MB cap makes readBytesLimited
                // throw.
                return context.contentResolver.openInputStream(croppedUri)?.use { input ->
                    input.readBytesLimited(15 * 1024 * 1024L).let { bytes ->
                        PickedImage(
                            bytes = bytes,
                            fileName = "avatar_${currentTimeMillis()}.jpg",
                            mimeType = "image/jpeg",
                        )
                    }
                }
            } finally {
                // The cropped output is only needed until its bytes have been read.
                croppedUri.path?.let { File(it).delete() }
            }
        } finally {
            sourceFile.delete()
            capturedFile?.delete()
        }
    }
}
