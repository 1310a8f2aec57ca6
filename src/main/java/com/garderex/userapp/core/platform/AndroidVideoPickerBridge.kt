/*
 * Runs a video pick through the launcher MainActivity registers and suspends until onResult
 * delivers the chosen Uri, or null. With no launcher, await returns null at once.
 */
package com.garderex.userapp.core.platform

import android.content.Context
import android.net.Uri
import kotlinx.coroutines.CompletableDeferred

object AndroidVideoPickerBridge {
    @Volatile
    var appContext: Context? = null
        private set

    @Volatile
    private var launcher: (() -> Unit)? = null

    @Volatile
    private var pending: CompletableDeferred<Uri?>? = null

    fun setAppContext(context: Context) {
        appContext = context
    }

    fun setLauncher(launch: () -> Unit) {
        launcher = launch
    }

    suspend fun await(): Uri? {
        val launch = launcher ?: return null
        val result = CompletableDeferred<Uri?>()
        pending?.complete(null)
        pending = result
        launch()
        return result.await()
    }

    fun onResult(uri: Uri?) {
        pending?.complete(uri)
        pending = null
    }
}
