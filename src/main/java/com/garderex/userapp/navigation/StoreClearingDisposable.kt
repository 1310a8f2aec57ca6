/*
 * Clears the given ViewModelStore when the Compose effect that returned this result is disposed.
 */
package com.garderex.userapp.navigation

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.ViewModelStore

class StoreClearingDisposable(
    private val store: ViewModelStore
) : DisposableEffectResult {
    override fun dispose() {
        store.clear()
    }
}
