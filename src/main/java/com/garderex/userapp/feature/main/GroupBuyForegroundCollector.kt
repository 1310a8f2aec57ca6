/*
 * Collects app lifecycle states and sends a refresh event to the group-buy entry view model each
 * time the app reaches the foreground.
 */
package com.garderex.userapp.feature.main

import com.garderex.userapp.core.platform.AppLifecycleState
import com.garderex.userapp.feature.groupbuy.GroupBuyEntryEvent
import com.garderex.userapp.feature.groupbuy.GroupBuyEntryViewModel

import kotlinx.coroutines.flow.FlowCollector

internal class GroupBuyForegroundCollector(
    private val groupBuyEntryViewModel: GroupBuyEntryViewModel,
) : FlowCollector<AppLifecycleState> {
    override suspend fun emit(value: AppLifecycleState) {
        // Every other lifecycle state is ignored, and no tab condition applies.
        if (value == AppLifecycleState.FOREGROUND) {
            groupBuyEntryViewModel.sendEvent(GroupBuyEntryEvent.Refresh)
        }
    }
}
