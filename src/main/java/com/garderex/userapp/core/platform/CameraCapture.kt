/*
 * Takes a photo once camera permission is granted and returns its bytes as a JPEG PickedImage; a
 * denied permission or no returned file gives null.
 */
package com.garderex.userapp.core.platform

import com.garderex.userapp.core.util.currentTimeMillis

import java.io.FileInputStream

class CameraCapture {
    suspend fun capturePhoto(): PickedImage? {
        val status = PermissionManager().request(AppPermission.CAMERA, PermissionPurpose.TAKE_PHOTO)
        if (status != PermissionStatus.GRANTED) return null
        val file = AndroidCameraBridge.await() ?: return null
        // The captured file is temporary and is removed once it has been read.
        return try {
            val bytes = FileInputStream(file).use { it.readBytesLimited(15_728_640L) }
            // The name uses the current time in milliseconds, so two captures in the same
            // millisecond get the same name.
            PickedImage(bytes, "camera_${currentTimeMillis()}.jpg", "image/jpeg")
        } finally {
            file.delete()
        }
    }
}
