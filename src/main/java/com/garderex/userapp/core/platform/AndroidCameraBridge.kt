/*
 * Hands a FileProvider Uri for a new cache file to the registered camera launcher and suspends
 * until onResult reports whether capture succeeded. await and onResult share pending, so onResult
 * affects only the capture currently waiting.
 */
package com.garderex.userapp.core.platform

import android.content.Context
import android.net.Uri

import androidx.core.content.FileProvider

import java.io.File

import kotlinx.coroutines.CompletableDeferred

/**
 * Bridges an Activity-registered camera launcher to suspending callers.
 */
object AndroidCameraBridge {
    @Volatile
    var appContext: Context? = null
        private set

    fun setAppContext(context: Context) {
        appContext = context
    }

    @Volatile
    var launcher: ((Uri) -> Unit)? = null
        private set

    fun setLauncher(launch: (Uri) -> Unit) {
        launcher = launch
    }

    @Volatile
    private var pending: CompletableDeferred<Boolean>? = null

    /**
     * Capture a photo via the system camera. Returns the captured image file
     * or null when the user cancels / capture fails. Caller owns the temp file.
     */
    suspend fun await(): File? {
        val context = appContext ?: return null
        val launch = launcher ?: return null

        // Photos go in a camera folder under the cache directory, and each call creates a new,
        // uniquely named file there.
        val cameraDir = File(context.cacheDir, "camera").apply { mkdirs() }
        val tempFile = File.createTempFile("photo_", ".jpg", cameraDir)
        val authority = "${context.packageName}.fileprovider"
        val uri = FileProvider.getUriForFile(context, authority, tempFile)

        val deferred = CompletableDeferred<Boolean>()
        pending?.complete(false)
        pending = deferred
        launch(uri)
        val success = deferred.await()

        return if (success && tempFile.isFile) {
            tempFile
        } else {
            // The temp file is deleted on failure or cancel, so nothing is left behind when null
            // is returned.
            tempFile.delete()
            null
        }
    }

    fun onResult(success: Boolean) {
        // A result that arrives with no waiter is ignored.
        pending?.complete(success)
        pending = null
    }
}
