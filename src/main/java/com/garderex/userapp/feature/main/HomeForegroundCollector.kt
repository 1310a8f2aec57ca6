/*
 * Collects app lifecycle states and turns a return to the foreground into a home reload request
 * for the view model.
 */
package com.garderex.userapp.feature.main

import com.garderex.userapp.core.platform.AppLifecycleState
import com.garderex.userapp.core.ui.TabPagerState
import com.garderex.userapp.feature.home.HomeEvent
import com.garderex.userapp.feature.home.HomeViewModel

import kotlinx.coroutines.flow.FlowCollector

internal class HomeForegroundCollector(
    private val homePager: TabPagerState,
    private val homeViewModel: HomeViewModel,
) : FlowCollector<AppLifecycleState> {
    override suspend fun emit(value: AppLifecycleState) {
        // Other pages skip the reload, so a foreground event with page 1 selected does nothing.
        if (value == AppLifecycleState.FOREGROUND && homePager.selectedPage == 0) {
            homeViewModel.sendEvent(HomeEvent.Load)
        }
    }
}
