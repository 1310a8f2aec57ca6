/*
 * Reloads the home screen each time the app returns to the foreground by sending a Load event to
 * the view model; every other lifecycle state is ignored.
 */
package com.garderex.userapp.feature.home

import com.garderex.userapp.core.platform.AppLifecycleState
import kotlinx.coroutines.flow.FlowCollector

private class HomeLifecycleCollector(
    private val viewModel: HomeViewModel,
) : FlowCollector<AppLifecycleState> {
    override suspend fun emit(state: AppLifecycleState) {
            if (state == AppLifecycleState.FOREGROUND) {
                viewModel.sendEvent(HomeEvent.Load)
            }
        }
}
