/*
 * Declares status lookup, system requests and opening settings, the same operations that
 * PermissionManager provides.
 */
package com.garderex.userapp.core.platform

internal interface PermissionPlatform {
    suspend fun status(permission: AppPermission): PermissionStatus
    suspend fun requestSystem(permission: AppPermission): PermissionStatus
    fun openSettings(): Boolean
}
