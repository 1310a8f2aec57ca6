/*
 * List-screen DisposableEffect result whose dispose step does nothing.
 */
package com.garderex.userapp.feature.aftersale

import androidx.compose.runtime.DisposableEffectResult

private class AfterSaleListDisposableResult : DisposableEffectResult {
    override fun dispose() = Unit
}
