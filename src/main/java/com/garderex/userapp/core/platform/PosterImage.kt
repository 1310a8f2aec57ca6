/*
 * Poster helpers: encode a rendered poster to PNG bytes, and hand PNG bytes to the system share
 * sheet through the app's FileProvider.
 */
package com.garderex.userapp.core.platform

import android.content.Intent
import android.graphics.Bitmap
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.core.content.FileProvider
import java.io.ByteArrayOutputStream
import java.io.File

fun ImageBitmap.encodePosterPng(): ByteArray =
    ByteArrayOutputStream().also { asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()

@JvmName("encodePosterPngOf")
fun encodePosterPng(bitmap: ImageBitmap): ByteArray = bitmap.encodePosterPng()

/** Writes the PNG to the cache and opens the share chooser; fails when no activity is available. */
fun ByteArray.sharePosterImage(): Result<Unit> = runCatching {
    val activity = checkNotNull(AndroidAlipayPaymentBridge.activityProvider?.invoke()) { "无法打开图片分享，请重试" }
    val file = File(File(activity.cacheDir, "share").apply { mkdirs() }, "poster.png").apply { writeBytes(this@sharePosterImage) }
    val uri = FileProvider.getUriForFile(activity, "${activity.packageName}.fileprovider", file)
    val send = Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, uri)
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    activity.startActivity(Intent.createChooser(send, null))
}
