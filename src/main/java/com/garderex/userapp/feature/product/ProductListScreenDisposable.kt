/*
 * Disposal result for the product list screen whose dispose does nothing.
 */
package com.garderex.userapp.feature.product

import androidx.compose.runtime.DisposableEffectResult

class ProductListScreenDisposable : DisposableEffectResult {
    override fun dispose() {
    }
}
