/*
 * Turns main-mall effects into UI actions. ShowToast sets the shared toast to the sanitized
 * message, and NavigateDetail passes its productId to onOpenDetail. Each of the three object
 * effects calls its matching navigation callback.
 */
package com.garderex.userapp.feature.beimall

import androidx.compose.runtime.MutableState
import com.garderex.userapp.core.util.toSafeUserMessage
import kotlinx.coroutines.flow.FlowCollector

internal class BeiMallScreenCollector(
    private val onOpenDetail: (Long) -> Unit,
    private val onOpenOrders: () -> Unit,
    private val onOpenDeductionRecords: () -> Unit,
    private val onOpenCoupons: () -> Unit,
    private val toast: MutableState<String?>,
) : FlowCollector<BeiMallEffect> {
    override suspend fun emit(value: BeiMallEffect) {
        when (value) {
            is BeiMallEffect.ShowToast -> toast.value = value.message.toSafeUserMessage()
            is BeiMallEffect.NavigateDetail -> onOpenDetail(value.productId)
            // Object effects are matched by equality rather than by is, since they carry no data.
            BeiMallEffect.NavigateOrders -> onOpenOrders()
            BeiMallEffect.NavigateDeductionRecords -> onOpenDeductionRecords()
            BeiMallEffect.NavigateCoupons -> onOpenCoupons()
        }
    }
}
