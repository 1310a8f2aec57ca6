/*
 * Launches a one-dimensional barcode scan through the registered launcher and suspends until
 * onResult delivers the scanned text. await stores a new deferred in pending, and onResult
 * completes it and then clears it.
 */
package com.garderex.userapp.core.platform

import android.app.Activity
import android.content.Intent

import com.journeyapps.barcodescanner.ScanOptions

import kotlinx.coroutines.CompletableDeferred

object AndroidBarcodeScannerBridge {
    @Volatile
    var launcher: ((Intent) -> Unit)? = null
        private set

    fun setLauncher(launch: (Intent) -> Unit) {
        launcher = launch
    }

    @Volatile
    private var pending: CompletableDeferred<String?>? = null

    fun createIntent(activity: Activity): Intent =
        ScanOptions()
            .setDesiredBarcodeFormats(ScanOptions.ONE_D_CODE_TYPES)
            .setPrompt("请将快递条形码放入扫描框内")
            .setBeepEnabled(false)
            .setBarcodeImageEnabled(false)
            .setOrientationLocked(false)
            .createScanIntent(activity)

    suspend fun await(activity: Activity): String? {
        val launch = launcher ?: return null
        // A new scan resolves any earlier waiter with null instead of leaving it suspended.
        pending?.complete(null)
        val result = CompletableDeferred<String?>()
        pending = result
        launch(createIntent(activity))
        return result.await()
    }

    fun onResult(resultCode: Int, data: Intent?) {
        val result = if (resultCode == Activity.RESULT_OK && data != null) {
            // The text is trimmed and blank text becomes null, so " 123 " yields "123" and "  "
            // yields null.
            data.getStringExtra("SCAN_RESULT")?.trim()?.takeIf(String::isNotEmpty)
        } else {
            null
        }
        pending?.complete(result)
        pending = null
    }
}
