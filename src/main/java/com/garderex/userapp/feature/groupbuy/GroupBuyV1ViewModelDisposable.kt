/*
 * Disposal handle that clears the ViewModel store when the effect leaves composition, but only if
 * no inherited owner was supplied.
 */
package com.garderex.userapp.feature.groupbuy

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.ViewModelStoreOwner

private class GroupBuyV1ViewModelDisposable(
    private val inheritedOwner: ViewModelStoreOwner?,
    private val owner: ViewModelStoreOwner,
) : DisposableEffectResult {
    override fun dispose() {
        // Only clear the store this screen created itself
        if (inheritedOwner == null) {
            // Clearing the store removes every ViewModel held in it.
            owner.viewModelStore.clear()
        }
    }
}
