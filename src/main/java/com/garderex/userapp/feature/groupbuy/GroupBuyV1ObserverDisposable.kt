/*
 * Disposal handle for a DisposableEffect that detaches the lifecycle observer when the effect
 * leaves composition or restarts.
 */
package com.garderex.userapp.feature.groupbuy

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

private class GroupBuyV1ObserverDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
