/*
 * Shows fans-list toast effects as snackbars.
 */
package com.garderex.userapp.feature.mine

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.flow.FlowCollector

private class UserFansListEffectCollector(
    private val snackbarHostState: SnackbarHostState,
) : FlowCollector<UserFansListEffect> {
    override suspend fun emit(effect: UserFansListEffect) {
        // showSnackbar suspends until the snackbar is dismissed, so later effects wait before they
        // are collected.
        when (effect) {
            is UserFansListEffect.ShowToast -> snackbarHostState.showSnackbar(effect.message)
        }
    }
}
