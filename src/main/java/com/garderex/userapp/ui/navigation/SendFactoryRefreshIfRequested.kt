/*
 * When the flag seen through refreshState is true, asks the factory order list to refresh. It then
 * writes false to refresh_factory_orders in the entry's saved state, so one request causes one
 * refresh.
 */
package com.garderex.userapp.ui.navigation

import androidx.compose.runtime.State
import androidx.navigation.NavBackStackEntry
import com.garderex.userapp.feature.order.FactoryOrderListEvent
import com.garderex.userapp.feature.order.FactoryOrderListViewModel

internal suspend fun sendFactoryRefreshIfRequested(
    factoryVm: FactoryOrderListViewModel,
    backStackEntry: NavBackStackEntry,
    refreshState: State<Boolean>
) {
    if (!refreshState.value) return
    factoryVm.sendEvent(FactoryOrderListEvent.Refresh)
    backStackEntry.savedStateHandle["refresh_factory_orders"] = false
}
