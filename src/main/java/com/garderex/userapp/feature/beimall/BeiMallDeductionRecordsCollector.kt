/*
 * Collects deduction-record effects into the shared toast state. Each ShowToast effect replaces
 * the toast text with its message after toSafeUserMessage, so only the latest message is shown.
 */
package com.garderex.userapp.feature.beimall

import androidx.compose.runtime.MutableState
import com.garderex.userapp.core.util.toSafeUserMessage
import kotlinx.coroutines.flow.FlowCollector

internal class BeiMallDeductionRecordsCollector(
    private val toast: MutableState<String?>,
) : FlowCollector<BeiMallDeductionRecordsEffect> {
    override suspend fun emit(value: BeiMallDeductionRecordsEffect) {
        when (value) {
            is BeiMallDeductionRecordsEffect.ShowToast -> {
                toast.value = value.message.toSafeUserMessage()
            }
        }
    }
}
