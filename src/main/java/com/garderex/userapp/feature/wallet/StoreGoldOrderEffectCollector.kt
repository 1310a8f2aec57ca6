/*
 * Handles one-off order effects collected from a flow. A ShowToast effect writes its message,
 * passed through toSafeUserMessage, into the shared toast state. A NavigateToReport effect hands
 * its order to the report callback.
 */
package com.garderex.userapp.feature.wallet

import androidx.compose.runtime.MutableState

import com.garderex.userapp.core.util.toSafeUserMessage
import com.garderex.userapp.domain.model.PostalDepositOrder

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

private class StoreGoldOrderEffectCollector(
	private val onNavigateToReport: ((PostalDepositOrder) -> Unit)?,
	private val scope: CoroutineScope,
	private val toast: MutableState<String>
) : FlowCollector<StoreGoldOrderEffect> {
	override suspend fun emit(effect: StoreGoldOrderEffect) {
		when (effect) {
			is StoreGoldOrderEffect.ShowToast -> toast.value = effect.message.toSafeUserMessage()
			is StoreGoldOrderEffect.NavigateToReport -> {
				// Without a report destination, tell the user the page is not ready yet
				onNavigateToReport?.invoke(effect.order)
					?: run { toast.value = "检测报告页面开发中" }
			}
		}
	}
}
