/*
 * Fetches the remote config on any event, whatever its type, and stores whether the group-buy
 * entry is visible; failures leave visibility unchanged.
 */
package com.garderex.userapp.feature.groupbuy

import com.garderex.userapp.core.mvi.MviViewModel
import com.garderex.userapp.data.remote.api.MiniProgramConfigApi
import kotlinx.coroutines.CancellationException

class GroupBuyEntryViewModel(
    private val configApi: MiniProgramConfigApi,
) : MviViewModel<GroupBuyEntryState, GroupBuyEntryEvent, GroupBuyEntryEffect>(GroupBuyEntryState()) {

    override fun handleEvent(event: GroupBuyEntryEvent) {
        // Events arriving during a fetch are dropped, so requests never overlap.
        if (currentState.loading) return
        updateState { it.copy(loading = true) }
        launch {
            try {
                val result = configApi.getConfig()
                // A null flag counts as hidden.
                updateState { it.copy(visible = result.groupBuyFrontVisible == true) }
            } catch (error: CancellationException) {
                // Rethrown so the Exception catch below does not swallow cancellation.
                throw error
            } catch (error: Exception) {
                // 加载失败时保持当前入口状态。
            } finally {
                updateState { it.copy(loading = false) }
            }
        }
    }
}
