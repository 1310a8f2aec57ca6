/*
 * Runs two independent image picks, one single and one multiple, each with its own launcher and
 * deferred. await and awaitMultiple suspend until onResult or onMultipleResult completes the
 * matching deferred and clears it. With no launcher they return null or an empty list.
 */
package com.garderex.userapp.core.platform

import android.content.Context
import android.net.Uri
import android.util.Log

import kotlinx.coroutines.CompletableDeferred

object AndroidImagePickerBridge {
    @Volatile
    var appContext: Context? = null
        private set

    fun setAppContext(context: Context) {
        appContext = context
    }

    @Volatile
    var launcher: (() -> Unit)? = null
        private set

    fun setLauncher(launch: () -> Unit) {
        launcher = launch
    }

    @Volatile
    var multipleLauncher: (() -> Unit)? = null
        private set

    fun setMultipleLauncher(launch: () -> Unit) {
        multipleLauncher = launch
    }

    @Volatile
    private var pending: CompletableDeferred<Uri?>? = null

    @Volatile
    private var pendingMultiple: CompletableDeferred<List<Uri>>? = null

    suspend fun await(): Uri? {
        val launch = launcher ?: return null
        val result = CompletableDeferred<Uri?>()
        pending?.complete(null)
        pending = result
        launch()
        return result.await()
    }

    suspend fun awaitMultiple(): List<Uri> {
        val launch = multipleLauncher ?: return emptyList()
        val result = CompletableDeferred<List<Uri>>()
        pendingMultiple?.complete(emptyList())
        pendingMultiple = result
        launch()
        return result.await()
    }

    fun onResult(uri: Uri?) {
        // Only logs whether an image was chosen and whether a caller is waiting, never the Uri
        // itself.
        Log.d("ImagePicker", "Result selected=${uri != null}, awaiting=${pending != null}")
        pending?.complete(uri)
        pending = null
    }

    fun onMultipleResult(uris: List<Uri>) {
        // Completes only the multiple-pick waiter and leaves a pending single pick untouched.
        pendingMultiple?.complete(uris)
        pendingMultiple = null
    }
}
