/*
 * Turns a suspending call into a launch of a square image crop screen and waits for the result to
 * be reported back. crop writes the crop to a new temp JPEG under the cache directory, builds a
 * UCrop intent aimed at AvatarCropActivity, passes it to launcher and suspends on a
 * CompletableDeferred. onResult completes that deferred with a file Uri, null or the crop error.
 * pending and outputFile are shared by both calls, so only one crop can run at a time, and crop
 * returns null until appContext and launcher are set.
 */
package com.garderex.userapp.core.platform

import android.app.Activity
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri

import androidx.core.content.FileProvider

import com.yalantis.ucrop.UCrop

import java.io.File

import kotlinx.coroutines.CompletableDeferred

object AndroidAvatarCropBridge {
    @Volatile
    var appContext: Context? = null
        private set

    fun setAppContext(context: Context) {
        appContext = context
    }

    @Volatile
    var launcher: ((Intent) -> Unit)? = null
        private set

    fun setLauncher(launch: (Intent) -> Unit) {
        launcher = launch
    }

    @Volatile
    private var pending: CompletableDeferred<Uri?>? = null

    @Volatile
    private var outputFile: File? = null

    suspend fun crop(source: Uri): Uri? {
        // A second call while one is outstanding is rejected, because both calls would share
        // pending and outputFile.
        if (pending != null) throw IllegalStateException("Avatar crop already active")
        val context = appContext ?: return null
        val launch = launcher ?: return null

        val dir = File(context.cacheDir, "avatar_crop").apply { mkdirs() }
        // createTempFile picks a unique name, so each crop writes to a fresh file.
        val output = File.createTempFile("avatar_", ".jpg", dir)
        outputFile = output

        val options = UCrop.Options().apply {
            setCompressionFormat(Bitmap.CompressFormat.JPEG)
            setCompressionQuality(90)
            setMaxBitmapSize(2048)
            setAllowedGestures(1, 1, 1)
            setHideBottomControls(true)
            setCircleDimmedLayer(true)
            setShowCropFrame(true)
            setShowCropGrid(false)
            setFreeStyleCropEnabled(false)
            setToolbarTitle("裁切头像")
            setToolbarColor(android.graphics.Color.WHITE)
            setToolbarWidgetColor(0xFF1A1A1A.toInt())
            setActiveControlsWidgetColor(0xFFF8D459.toInt())
        }

        val outputUri = FileProvider.getUriForFile(
            context,
            "${context.packageName}.fileprovider",
            output,
        )
        val intent = UCrop.of(source, outputUri)
            .withAspectRatio(1f, 1f)
            .withMaxResultSize(AVATAR_OUTPUT_SIZE, AVATAR_OUTPUT_SIZE)
            .withOptions(options)
            .getIntent(context)
            .apply {
                // Keeps the extras UCrop put on the intent but opens AvatarCropActivity instead of
                // UCrop's own screen.
                setClass(context, AvatarCropActivity::class.java)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                // The ClipData lists both the source and the output Uri so the read and write
                // grant flags cover both.
                clipData = ClipData.newRawUri("avatar-source", source).apply {
                    addItem(ClipData.Item(outputUri))
                }
            }

        val result = CompletableDeferred<Uri?>()
        pending = result
        try {
            launch(intent)
            return result.await()
        } catch (throwable: Throwable) {
            // If launching fails or the waiting coroutine is cancelled, the temp file is removed
            // before the throwable is rethrown.
            output.delete()
            throw throwable
        } finally {
            // Shared state is cleared only if it still belongs to this call, since onResult
            // normally clears it first.
            if (pending === result) {
                pending = null
                outputFile = null
            }
        }
    }

    fun onResult(resultCode: Int, data: Intent?) {
        val result = pending
        val error: Throwable? = if (resultCode == UCrop.RESULT_ERROR && data != null) {
            UCrop.getError(data)
        } else {
            null
        }
        val file = outputFile
        // Success needs RESULT_OK and a UCrop output in data. The caller then gets a file Uri for
        // the temp file, not the FileProvider Uri given to UCrop.
        val uri: Uri? = if (resultCode == Activity.RESULT_OK && data?.let(UCrop::getOutput) != null) {
            file?.let(Uri::fromFile)
        } else {
            null
        }
        // On cancel or error the temp file is deleted here, and on success the caller takes it
        // over.
        if (uri == null) {
            file?.delete()
        }

        outputFile = null
        pending = null

        // An error wins over a Uri, so crop rethrows it from await.
        if (error != null) {
            result?.completeExceptionally(error)
        } else {
            result?.complete(uri)
        }
    }

    /**
     * Largest width and height, in pixels, of the cropped image.
     */
    private const val AVATAR_OUTPUT_SIZE = 1024
}
