/*
 * Maps AppPermission values to Android runtime permissions and reports their state through the
 * activity held by AndroidPermissionBridge. status combines the grant check, a private preference
 * flag recording a past request, and the rationale flag. requestSystem sets that flag, asks the
 * system, then reads status again. Without an activity, every path reports UNSUPPORTED or false.
 */
package com.garderex.userapp.core.platform

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings

class PermissionManager {
    suspend fun status(permission: AppPermission): PermissionStatus {
        if (!supports(permission)) return PermissionStatus.UNSUPPORTED
        val activity = AndroidPermissionBridge.activity ?: return PermissionStatus.UNSUPPORTED
        // A null mapping means no runtime permission is needed, for example photos on API 29 and
        // above, so it counts as granted.
        val androidPermission = permission.androidPermission() ?: return PermissionStatus.GRANTED
        if (activity.checkSelfPermission(androidPermission) == PackageManager.PERMISSION_GRANTED) {
            return PermissionStatus.GRANTED
        }
        // Remembers whether the system dialog was shown once, to tell "never asked" from "permanently denied".
        val requested = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(androidPermission, false)
        if (!requested) return PermissionStatus.NOT_REQUESTED
        // After a request, a true rationale means the user can still be asked, while false means
        // the system dialog will not appear again.
        return if (activity.shouldShowRequestPermissionRationale(androidPermission)) {
            PermissionStatus.DENIED
        } else {
            PermissionStatus.PERMANENTLY_DENIED
        }
    }

    suspend fun request(
        permission: AppPermission,
        purpose: PermissionPurpose = PermissionPurpose.forPermission(permission),
    ): PermissionStatus = PermissionRequests.request(permission, purpose)

    internal suspend fun requestSystem(permission: AppPermission): PermissionStatus {
        val current = status(permission)
        // The system dialog is skipped for these states, because it cannot change them.
        if (current == PermissionStatus.GRANTED ||
            current == PermissionStatus.UNSUPPORTED ||
            current == PermissionStatus.PERMANENTLY_DENIED ||
            current == PermissionStatus.RESTRICTED
        ) {
            return current
        }
        val activity = AndroidPermissionBridge.activity ?: return PermissionStatus.UNSUPPORTED
        val androidPermission = permission.androidPermission() ?: return PermissionStatus.GRANTED
        // The flag is stored before the dialog so the status check that follows can tell a denial
        // from "never asked"; apply updates the in-memory preferences at once.
        activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(androidPermission, true).apply()
        AndroidPermissionBridge.request(androidPermission)
        return status(permission)
    }

    fun openSettings(): Boolean {
        val activity = AndroidPermissionBridge.activity ?: return false
        // A failing startActivity, such as one with no matching screen, becomes false instead of
        // throwing.
        return runCatching {
            val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
            intent.data = Uri.fromParts("package", activity.packageName, null)
            activity.startActivity(intent)
            true
        }.getOrDefault(false)
    }

    /**
     * NOTIFICATIONS is unsupported, so status returns UNSUPPORTED before any mapping.
     */
    fun supports(permission: AppPermission): Boolean = permission != AppPermission.NOTIFICATIONS

    private fun AppPermission.androidPermission(): String? = when (this) {
        AppPermission.CAMERA -> Manifest.permission.CAMERA
        AppPermission.MICROPHONE -> Manifest.permission.RECORD_AUDIO
        AppPermission.NOTIFICATIONS -> null
        // Below API 29, photos need the storage write permission.
        AppPermission.PHOTOS ->
            if (Build.VERSION.SDK_INT < 29) Manifest.permission.WRITE_EXTERNAL_STORAGE else null
    }

    private companion object {
        const val PREFS = "permission_history"
    }
}

/**
 * Chinese user-facing text for each status; because the when is exhaustive, any new status must
 * get a message here.
 */
internal val PermissionStatus.userMessage: String
    get() = when (this) {
        PermissionStatus.NOT_REQUESTED -> "尚未开启"
        PermissionStatus.GRANTED -> "已允许"
        PermissionStatus.DENIED -> "还没有允许"
        PermissionStatus.PERMANENTLY_DENIED -> "需要到手机设置中开启"
        PermissionStatus.RESTRICTED -> "手机系统限制了这个权限"
        PermissionStatus.UNSUPPORTED -> "当前设备不支持此功能"
    }

@JvmName("userMessageOf")
fun PermissionStatus.getUserMessage(): String = userMessage
