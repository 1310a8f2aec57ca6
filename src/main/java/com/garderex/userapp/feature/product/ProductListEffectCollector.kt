/*
 * Turns one-shot product list effects into UI actions: an error shows a snackbar, and a detail
 * request clears focus and hides the keyboard before the navigation callback gets the product id.
 */
package com.garderex.userapp.feature.product

import androidx.compose.material3.SnackbarHostState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import kotlinx.coroutines.flow.FlowCollector

internal class ProductListEffectCollector(
    private val snackbar: SnackbarHostState,
    private val focusManager: FocusManager,
    private val keyboard: SoftwareKeyboardController?,
    private val onNavigateToDetail: (Long) -> Unit,
) : FlowCollector<ProductListEffect> {
    /**
     * For ShowError this suspends until the snackbar is dismissed, so the collecting flow handles
     * no later effect until then.
     */
    override suspend fun emit(effect: ProductListEffect) {
        when (effect) {
            is ProductListEffect.ShowError -> snackbar.showSnackbar(effect.message)
            is ProductListEffect.NavigateToDetail -> {
                // Drop focus and hide the keyboard before leaving the search screen
                focusManager.clearFocus()
                keyboard?.hide()
                onNavigateToDetail(effect.productId)
            }
        }
    }
}
