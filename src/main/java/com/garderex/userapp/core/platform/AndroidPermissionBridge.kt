/*
 * Connects PermissionManager to MainActivity: the activity answers status checks, and request
 * hands one Android permission name to the registered launcher and suspends until onResult
 * reports whether it was granted. With no launcher, request returns false at once.
 */
package com.garderex.userapp.core.platform

import android.app.Activity
import kotlinx.coroutines.CompletableDeferred

object AndroidPermissionBridge {
    @Volatile
    var activity: Activity? = null
        private set

    @Volatile
    private var launcher: ((String) -> Unit)? = null

    @Volatile
    private var pending: Pair<String, CompletableDeferred<Boolean>>? = null

    fun setActivity(activity: Activity) {
        this.activity = activity
    }

    fun setLauncher(launch: (String) -> Unit) {
        launcher = launch
    }

    suspend fun request(permission: String): Boolean {
        val launch = launcher ?: return false
        // A new request resolves an earlier waiter as denied instead of leaving it suspended.
        pending?.second?.complete(false)
        val result = CompletableDeferred<Boolean>()
        pending = permission to result
        launch(permission)
        return result.await()
    }

    /** A result for another permission than the one asked is ignored. */
    fun onResult(permission: String, granted: Boolean) {
        val current = pending?.takeIf { it.first == permission } ?: return
        pending = null
        current.second.complete(granted)
    }
}
