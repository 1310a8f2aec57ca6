/*
 * Collects main-mall effects for the order panel. Only ShowToast matters here: it sets the shared
 * toast to the sanitized message, and every other effect, navigation included, is ignored.
 */
package com.garderex.userapp.feature.beimall

import androidx.compose.runtime.MutableState
import com.garderex.userapp.core.util.toSafeUserMessage
import kotlinx.coroutines.flow.FlowCollector

internal class BeiMallOrderPanelCollector(
    private val toast: MutableState<String?>,
) : FlowCollector<BeiMallEffect> {
    override suspend fun emit(value: BeiMallEffect) {
        when (value) {
            is BeiMallEffect.ShowToast -> toast.value = value.message.toSafeUserMessage()
            else -> Unit
        }
    }
}
