/*
 * Device permissions the app asks for; PermissionManager maps each to its Android permission.
 */
package com.garderex.userapp.core.platform

enum class AppPermission {
    CAMERA,
    MICROPHONE,
    PHOTOS,
    NOTIFICATIONS,
}
