/*
 * Collects one-shot home screen effects and routes each one to product or gold bar navigation, to
 * a snackbar or to the login callback.
 */
package com.garderex.userapp.feature.home

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.flow.FlowCollector

private class HomeEffectCollector(
    private val onProductDetail: (Long) -> Unit,
    private val onGoldBarDetail: (Long) -> Unit,
    private val snackbarHostState: SnackbarHostState,
    private val onRequireLogin: () -> Unit,
) : FlowCollector<HomeEffect> {
    override suspend fun emit(effect: HomeEffect) {
                            // showSnackbar suspends until the snackbar is dismissed or times out,
                            // so later effects wait behind an error message.
                            when (effect) {
                                is HomeEffect.NavigateToProductDetail -> onProductDetail(effect.productId)
                                is HomeEffect.NavigateToGoldBarDetail -> onGoldBarDetail(effect.productId)
                                is HomeEffect.ShowError -> snackbarHostState.showSnackbar(effect.message)
                                // RequireLogin carries no data and is matched by equality rather
                                // than by type.
                                HomeEffect.RequireLogin -> onRequireLogin()
                            }
                        }
}
