/*
 * Maps each deposit effect to a navigation callback or a snackbar, acting as the collector for the
 * effect flow.
 */
package com.garderex.userapp.feature.groupbuy

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.flow.FlowCollector

/** View 层副作用分发：导航和 SnackBar 不进入 State。 */
internal class GroupBuyDepositEffectCollector(
    private val onNavigateOrders: () -> Unit,
    private val onBack: () -> Unit,
    private val snackbar: SnackbarHostState,
) : FlowCollector<GroupBuyDepositEffect> {
    override suspend fun emit(value: GroupBuyDepositEffect) {
        when (value) {
            GroupBuyDepositEffect.NavigateOrders -> onNavigateOrders()
            GroupBuyDepositEffect.NavigateBack -> onBack()
            is GroupBuyDepositEffect.ShowMessage -> snackbar.showSnackbar(value.message)
        }
    }
}
