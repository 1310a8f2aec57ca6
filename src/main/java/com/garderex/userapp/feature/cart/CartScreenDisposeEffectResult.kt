/*
 * A DisposableEffectResult whose dispose does nothing, so no cleanup runs.
 */
package com.garderex.userapp.feature.cart

import androidx.compose.runtime.DisposableEffectResult

private class CartScreenDisposeEffectResult : DisposableEffectResult {
    override fun dispose() {}
}
