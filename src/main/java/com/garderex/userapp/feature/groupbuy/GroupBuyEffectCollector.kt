/*
 * Turns each collected GroupBuyEffect into a UI action: navigation goes to the callbacks, errors
 * to the snackbar, and shares are written into shareContent for the screen to read. Because
 * showSnackbar suspends until the snackbar is dismissed, emit does too, so later effects wait
 * until an error message is gone.
 */
package com.garderex.userapp.feature.groupbuy

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.garderex.userapp.core.share.AppShareContent
import kotlinx.coroutines.flow.FlowCollector

internal class GroupBuyEffectCollector(
    private val onNavigateToDetail: (Long) -> Unit,
    private val onNavigateToOrders: () -> Unit,
    private val snackbar: SnackbarHostState,
    private val shareContent: MutableState<AppShareContent?>,
) : FlowCollector<GroupBuyEffect> {
    override suspend fun emit(value: GroupBuyEffect) {
        when (val effect = value) {
            is GroupBuyEffect.NavigateToDetail -> onNavigateToDetail(effect.activityId)
            GroupBuyEffect.NavigateToOrders -> onNavigateToOrders()
            is GroupBuyEffect.ShowError -> snackbar.showSnackbar(effect.message)
            is GroupBuyEffect.Share -> shareContent.value = effect.content
        }
    }
}
