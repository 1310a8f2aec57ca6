/*
 * Carries out report-screen effects on the UI side. Toasts are written into a shared Compose
 * state. Navigation flags the order list for refresh and then leaves the screen. An Alipay launch
 * runs the payment and passes the outcome back to the view model, together with the callback order
 * number carried in the effect.
 */
package com.garderex.userapp.feature.wallet

import androidx.compose.runtime.MutableState

import com.garderex.userapp.core.platform.AlipayPayment
import com.garderex.userapp.core.platform.AlipayResult
import com.garderex.userapp.core.util.toSafeUserMessage

import kotlinx.coroutines.flow.FlowCollector

internal class StoreGoldReportEffectCollector(
    private val toastDelegate: MutableState<String?>,
    private val onNavigateToOrderList: () -> Unit,
    private val viewModel: StoreGoldReportViewModel,
    private val alipayPayment: AlipayPayment,
) : FlowCollector<StoreGoldReportEffect> {
    override suspend fun emit(value: StoreGoldReportEffect) {
        when (value) {
            is StoreGoldReportEffect.ShowToast -> {
                // The message goes through toSafeUserMessage first, and the assignment replaces
                // any message the state still holds.
                toastDelegate.value = value.message.toSafeUserMessage()
            }
            StoreGoldReportEffect.NavigateToOrderList -> {
                // Called before onNavigateToOrderList, so the refresh flag is already set when the
                // navigation callback runs.
                PostalDepositOrderNavHolder.markOrdersShouldRefresh()
                onNavigateToOrderList()
            }
            is StoreGoldReportEffect.LaunchAlipay -> {
                val payResult = alipayPayment.pay(value.orderInfo)
                // Processing is reported as success=true, cancelled=false. Cancelled gives
                // false/true and Failure gives false/false, so the view model can only tell a
                // cancel from a failure through cancelled.
                when (payResult) {
                    is AlipayResult.Success, AlipayResult.Processing ->
                        viewModel.onAlipayFinished(
                            success = true,
                            cancelled = false,
                            callbackOrderNo = value.callbackOrderNo,
                        )
                    is AlipayResult.Cancelled ->
                        viewModel.onAlipayFinished(
                            success = false,
                            cancelled = true,
                            callbackOrderNo = value.callbackOrderNo,
                        )
                    is AlipayResult.Failure ->
                        viewModel.onAlipayFinished(
                            success = false,
                            cancelled = false,
                            callbackOrderNo = value.callbackOrderNo,
                        )
                }
            }
        }
    }
}
