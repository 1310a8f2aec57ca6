/*
 * Draws one order card of a lazy list by index. Each composition reads the current state value.
 * The card shows as refreshing only when its orderNo equals refreshingOrderNo, and detail and
 * refresh taps become view model events carrying that order.
 */
package com.garderex.userapp.feature.wallet

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

import com.garderex.userapp.domain.model.PostalDepositOrder

private class StoreGoldOrderItemContent(
	private val items: List<PostalDepositOrder>,
	private val viewModel: StoreGoldOrderViewModel,
	private val state: State<StoreGoldOrderState>
) {
	@Composable
	operator fun invoke(scope: LazyItemScope, index: Int) {
		val order = items[index]
		val panelState = state.value
		PostalOrderCard(
			order = order,
			refreshing = panelState.refreshingOrderNo == order.orderNo,
			onClick = { viewModel.sendEvent(StoreGoldOrderEvent.OrderClicked(order)) },
			onRefresh = { viewModel.sendEvent(StoreGoldOrderEvent.RefreshOrderClicked(order)) }
		)
	}
}
