/*
 * Offers one shared entry point for permission requests. A single coordinator is built over the
 * platform PermissionManager, and every request runs on the main dispatcher.
 */
package com.garderex.userapp.core.platform

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object PermissionRequests {
    internal val coordinator = PermissionRequestCoordinator(
        platform = object : PermissionPlatform {
            override suspend fun status(permission: AppPermission): PermissionStatus =
                PermissionManager().status(permission)

            override suspend fun requestSystem(permission: AppPermission): PermissionStatus =
                PermissionManager().requestSystem(permission)

            override fun openSettings(): Boolean =
                PermissionManager().openSettings()
        },
    )

    /**
     * Main.immediate skips redispatching when the caller is already on the main thread, and
     * otherwise switches to it before the coordinator runs.
     */
    suspend fun request(
        permission: AppPermission,
        purpose: PermissionPurpose,
    ): PermissionStatus = withContext(Dispatchers.Main.immediate) {
        coordinator.request(permission, purpose)
    }
}
