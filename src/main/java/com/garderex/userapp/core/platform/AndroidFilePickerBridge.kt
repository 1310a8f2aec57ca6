/*
 * Passes MIME types to the registered launcher and suspends until onResult delivers the chosen
 * Uri, or null. With no launcher, await returns null at once.
 */
package com.garderex.userapp.core.platform

import android.content.Context
import android.net.Uri

import kotlinx.coroutines.CompletableDeferred

object AndroidFilePickerBridge {
    @Volatile
    var appContext: Context? = null
        private set

    fun setAppContext(context: Context) {
        appContext = context
    }

    @Volatile
    var launcher: ((Array<String>) -> Unit)? = null
        private set

    fun setLauncher(launch: (Array<String>) -> Unit) {
        launcher = launch
    }

    @Volatile
    private var pending: CompletableDeferred<Uri?>? = null

    suspend fun await(mimeTypes: List<String>): Uri? {
        val launch = launcher ?: return null
        val result = CompletableDeferred<Uri?>()
        pending?.complete(null)
        pending = result
        launch(mimeTypes.ifEmpty { listOf("*/*") }.toTypedArray())
        return result.await()
    }

    fun onResult(uri: Uri?) {
        pending?.complete(uri)
        pending = null
    }
}
