/*
 * Android versions of the probes, each taking its context or activity from a bridge object and
 * returning a failure message when the bridge is absent. The photo probe writes a small
 * single-colour PNG through MediaStore as a pending entry. It marks the entry visible only after a
 * successful write and deletes it on any failure. The payment probe always reports success once
 * the bridge is present, and its message only changes with whether the client package is
 * installed.
 */
package com.garderex.userapp.core.platform

import android.content.ContentValues
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Build
import android.provider.MediaStore

import com.garderex.userapp.core.util.currentTimeMillis
import com.garderex.userapp.core.util.toSafeUserMessage

fun appVersionName(): String {
    // Returns "1.0" when the context is missing, the lookup throws, or the version name is null or
    // blank.
    val context = AndroidImagePickerBridge.appContext ?: return "1.0"
    return runCatching {
        context.packageManager.getPackageInfo(context.packageName, 0).versionName
    }.getOrNull().orEmpty().ifBlank { "1.0" }
}

suspend fun saveTestImageToPhotoLibrary(): CapabilityProbeResult {
    val context = AndroidImagePickerBridge.appContext
        ?: return CapabilityProbeResult(false, "Android 媒体桥接未初始化")
    // RELATIVE_PATH and IS_PENDING exist only from Android 10, so older versions are refused
    // rather than given legacy storage.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
        return CapabilityProbeResult(false, "Android 10 以下未启用旧存储权限")
    }
    val resolver = context.contentResolver
    val displayName = "shuibei_permission_test_${currentTimeMillis()}.png"
    val values =
        ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, displayName)
            put(MediaStore.Images.Media.MIME_TYPE, "image/png")
            put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/Shuibei")
            put(MediaStore.Images.Media.IS_PENDING, 1)
        }
    val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
        ?: return CapabilityProbeResult(false, "无法创建相册文件")
    val bitmap = Bitmap.createBitmap(160, 160, Bitmap.Config.ARGB_8888).apply {
        eraseColor(Color.rgb(255, 224, 121))
    }
    return try {
        val wrote =
            resolver.openOutputStream(uri)?.use { output ->
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, output)
            } ?: false
        // check throws IllegalStateException when compress returns false or no stream opens, so
        // the catch block deletes the unfinished entry.
        check(wrote) { "写入测试图片失败" }
        values.clear()
        values.put(MediaStore.Images.Media.IS_PENDING, 0)
        resolver.update(uri, values, null, null)
        CapabilityProbeResult(true, "已保存到 Pictures/Shuibei/$displayName")
    } catch (cause: Throwable) {
        resolver.delete(uri, null, null)
        CapabilityProbeResult(false, cause.message.toSafeUserMessage("保存相册失败"))
    } finally {
        bitmap.recycle()
    }
}

fun probeAlipayCapability(): CapabilityProbeResult {
    val activity = AndroidAlipayPaymentBridge.activityProvider?.invoke()
        ?: return CapabilityProbeResult(false, "支付宝宿主桥接未初始化")
    val installed =
        runCatching {
            activity.packageManager.getPackageInfo("com.eg.android.AlipayGphone", 0)
            true
        }.getOrDefault(false)
    val message =
        if (installed) {
            "SDK 桥接正常，已安装支付宝客户端"
        } else {
            "SDK 桥接正常，未安装支付宝客户端"
        }
    return CapabilityProbeResult(true, message)
}
