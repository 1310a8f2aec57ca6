/*
 * Builds the Android device description posted as a UsageDevice, plus random UUID strings.
 * AndroidImagePickerBridge.appContext must already be set, or checkNotNull throws
 * IllegalStateException.
 */
package com.garderex.userapp.core.telemetry

import android.os.Build
import com.garderex.userapp.core.platform.AndroidImagePickerBridge
import java.io.File
import java.util.UUID

internal fun usageUUID(): String = UUID.randomUUID().toString()

internal fun usageDevice(): UsageDevice {
    val context = checkNotNull(AndroidImagePickerBridge.appContext)
    // The installation ID is kept in no-backup storage and generated once when missing.
    val installationFile = File(context.noBackupFilesDir, "app-usage-installation")
    // Later calls read back the stored ID, so deviceId stays the same across launches until the
    // app's data is cleared.
    val installationId = if (installationFile.isFile) {
        installationFile.readText().trim()
    } else {
        usageUUID().also(installationFile::writeText)
    }
    // If the package lookup fails, info becomes null and appVersion and appBuild fall back to
    // empty strings instead of throwing.
    val info = runCatching {
        context.packageManager.getPackageInfo(context.packageName, 0)
    }.getOrNull()
    return UsageDevice(
        installationId = installationId,
        platform = "android",
        deviceBrand = Build.MANUFACTURER.orEmpty(),
        deviceModel = Build.MODEL.orEmpty(),
        osVersion = Build.VERSION.RELEASE.orEmpty(),
        appVersion = info?.versionName.orEmpty(),
        appBuild = info?.let {
            // From API 28 (P) the long version code is used, and older releases use the deprecated
            // int versionCode.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) it.longVersionCode.toString()
            else @Suppress("DEPRECATION") it.versionCode.toString()
        }.orEmpty()
    )
}
