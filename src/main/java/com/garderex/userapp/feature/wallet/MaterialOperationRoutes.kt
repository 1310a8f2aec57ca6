/*
 * Composable routes connect one shared MaterialOperationsViewModel to the gold transfer, metal
 * sell and metal exchange screens. User actions go to the view model as MaterialOperationsEvent
 * values, and the screens redraw from the uiState flow. One-off MaterialOperationsEffect values
 * are collected and turned into a toast. Each toast clears itself after 1500 ms. For transfer and
 * sell, a Completed effect also leaves the page once its toast has cleared.
 */
package com.garderex.userapp.feature.wallet

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.garderex.userapp.core.platform.AlipayPayment
import com.garderex.userapp.feature.goldbar.PickupDatePickerSheet
import com.garderex.userapp.feature.order.OrderPayPasswordSheet
import kotlinx.coroutines.delay

/**
 * Transfer page that keeps its own toast state instead of using OperationEffectHost, while
 * following the same show, hide and close sequence.
 */
@Composable
fun TransferGoldRoute(viewModel: MaterialOperationsViewModel, onBack: () -> Unit) {
    val state by viewModel.uiState.collectAsState()
    val message = remember { mutableStateOf<String?>(null) }
    val closeAfterToast = remember { mutableStateOf(false) }
    // The effect collector is keyed on the view model, so it restarts only when a different
    // instance is passed in. A completed operation closes the page after its toast.
    LaunchedEffect(viewModel) { viewModel.effect.collect { effect -> when (effect) { is MaterialOperationsEffect.Message -> { message.value = effect.value; closeAfterToast.value = false }; is MaterialOperationsEffect.Completed -> { message.value = effect.value; closeAfterToast.value = true }; MaterialOperationsEffect.RequireRealName -> message.value = "请先进行实名认证" } } }
    // Hide the toast after a short delay and leave the page once the operation has completed.
    LaunchedEffect(message.value, closeAfterToast.value) { if (message.value != null) { delay(1500); message.value = null; if (closeAfterToast.value) onBack() } }
    Box(Modifier.fillMaxSize()) {
        // The form's four values are forwarded unchanged in RequestTransfer. The view model then
        // decides whether to raise the password sheet through showTransferPassword.
        TransferGoldScreen(onBack, state.balancesByCode) { materialCode, grams, receiverBindingNo, receiverUserName ->
            viewModel.sendEvent(MaterialOperationsEvent.RequestTransfer(materialCode, grams, receiverBindingNo, receiverUserName))
        }
        // The sheet stays visible while the flag is set, and state.submitting tells it that a
        // confirm request is in flight.
        if (state.showTransferPassword) OrderPayPasswordSheet(verifying = state.submitting, onDismiss = { viewModel.sendEvent(MaterialOperationsEvent.DismissTransferPassword) }, onSubmit = { viewModel.sendEvent(MaterialOperationsEvent.ConfirmTransferPassword(it)) })
        // The toast is drawn last inside the Box, so it sits on top of the screen and any open
        // sheet.
        message.value?.let { WalletToast(it, Modifier.align(Alignment.Center)) }
    }
}

@Composable
fun SellMetalRoute(viewModel: MaterialOperationsViewModel, onBack: () -> Unit) {
    val state by viewModel.uiState.collectAsState()
    // The sell page data is requested once for each view model instance, not on every
    // recomposition.
    LaunchedEffect(viewModel) { viewModel.sendEvent(MaterialOperationsEvent.LoadSellPage) }
    OperationEffectHost(viewModel, onBack) { toast ->
        Box(Modifier.fillMaxSize()) {
            // Balances and recycle minimums are re-keyed from material codes 1, 2 and 3 to the
            // keys au, pt and ag. A missing code falls back to a balance of 0.0 and a minimum of
            // 0.01. For example, balancesByCode of {1 to 2.5} gives au 2.5, pt 0.0 and ag 0.0.
            SellMetalScreen(onBack, state.pricesByKey, mapOf("au" to (state.balancesByCode[1] ?: 0.0), "pt" to (state.balancesByCode[2] ?: 0.0), "ag" to (state.balancesByCode[3] ?: 0.0)), state.recycleBenefitsByKey, mapOf("au" to (state.minimumRecycleByCode[1] ?: 0.01), "pt" to (state.minimumRecycleByCode[2] ?: 0.01), "ag" to (state.minimumRecycleByCode[3] ?: 0.01)), state.sellAgreementContent, state.sellAgreementLoading, state.sellAgreementError, { viewModel.sendEvent(MaterialOperationsEvent.RefreshSellAgreement) }) { materialCode, grams -> viewModel.sendEvent(MaterialOperationsEvent.RequestSell(materialCode, grams)) }
            if (state.showSellPassword) OrderPayPasswordSheet(verifying = state.submitting, onDismiss = { viewModel.sendEvent(MaterialOperationsEvent.DismissSellPassword) }, onSubmit = { viewModel.sendEvent(MaterialOperationsEvent.ConfirmSellPassword(it)) })
            toast?.let { WalletToast(it, Modifier.align(Alignment.Center)) }
        }
    }
}

/**
 * Exchange page that switches between the exchange form and the pickup checkout flow using a local
 * flag. It never leaves the route on its own after a completed operation.
 */
@Composable
fun MetalExchangeRoute(
    viewModel: MaterialOperationsViewModel,
    pickupViewModel: PickupCheckoutViewModel,
    alipayPayment: AlipayPayment,
    onBack: () -> Unit,
    onNavigateRecharge: () -> Unit = {},
    onRequireRealName: () -> Unit
) {
    val state by viewModel.uiState.collectAsState()
    LaunchedEffect(viewModel) { viewModel.sendEvent(MaterialOperationsEvent.LoadExchangePage) }
    val showPickupFlow = remember { mutableStateOf(false) }
    val message = remember { mutableStateOf<String?>(null) }
    // A separate collector is used here because RequireRealName and Completed need handling that
    // OperationEffectHost does not provide.
    LaunchedEffect(viewModel) {
        viewModel.effect.collect { effect ->
            when (effect) {
                MaterialOperationsEffect.RequireRealName -> {
                    // The pickup flow is closed before real-name navigation, so returning lands on
                    // the exchange form.
                    showPickupFlow.value = false
                    onRequireRealName()
                }
                is MaterialOperationsEffect.Message -> message.value = effect.value
                is MaterialOperationsEffect.Completed -> {
                    message.value = effect.value
                    // On this page, a completed operation only returns to the exchange form and
                    // clears the pickup selection. onBack is not called.
                    showPickupFlow.value = false
                    pickupViewModel.sendEvent(PickupCheckoutEvent.BackToList)
                }
            }
        }
    }
    // The delay is keyed only on the message, so a new message restarts the 1500 ms timer.
    LaunchedEffect(message.value) {
        if (message.value != null) {
            delay(1500)
            message.value = null
        }
    }
    Box(Modifier.fillMaxSize()) {
        if (showPickupFlow.value) {
            PickupCheckoutScreen(
                viewModel = pickupViewModel,
                alipayPayment = alipayPayment,
                onBack = { showPickupFlow.value = false },
                onNavigateRecharge = onNavigateRecharge
            )
        } else {
            // Choosing pickup opens the checkout flow and sends Load to its view model in the same
            // step. A reservation submission becomes a Reserve event.
            MetalExchangeScreen(
                onBack = onBack,
                agreement = state.pickupAgreement,
                onRetryAgreement = { viewModel.sendEvent(MaterialOperationsEvent.RefreshPickupAgreement) },
                accountWeights = state.balancesByCode,
                feePerGramMap = state.feePerGramByCode,
                minimumWithdrawalMap = state.minimumWithdrawalByCode,
                inventory = state.inventoryByCode,
                inventoryLoadingByCode = state.inventoryLoadingByCode,
                inventoryErrorByCode = state.inventoryErrorByCode,
                goldBarOnlyEnabled = state.plateExchangeGoldBarOnlyEnabled,
                onRetryInventory = { viewModel.sendEvent(MaterialOperationsEvent.RefreshInventory) },
                onGotoOrderList = {
                    showPickupFlow.value = true
                    pickupViewModel.sendEvent(PickupCheckoutEvent.Load)
                }
            ) { materialCode, grams, remark, goldBarSpecCodes ->
                viewModel.sendEvent(MaterialOperationsEvent.Reserve(materialCode, grams, remark, goldBarSpecCodes))
            }
        }
        if (state.pendingReservation != null) {
            // The date picker shows while a reservation is pending. An empty date list is treated
            // as still loading, and picking an unavailable date only shows a local toast.
            PickupDatePickerSheet(
                availableDates = state.availableReservationDates,
                isLoading = state.availableReservationDates.isEmpty(),
                onUnavailableDateClick = { message.value = "该日期不可预约" },
                onConfirm = { date -> viewModel.sendEvent(MaterialOperationsEvent.ConfirmReservation(date)) },
                onDismiss = { viewModel.sendEvent(MaterialOperationsEvent.DismissReservationDatePicker) }
            )
        }
        message.value?.let { WalletToast(it, Modifier.align(Alignment.Center)) }
    }
}

/**
 * Shared toast handler for the sell page. onCompleted runs after a closing toast has been hidden.
 */
@Composable
private fun OperationEffectHost(viewModel: MaterialOperationsViewModel, onCompleted: () -> Unit, content: @Composable (String?) -> Unit) {
    val message = remember { mutableStateOf<String?>(null) }
    val closeAfterToast = remember { mutableStateOf(false) }
    LaunchedEffect(viewModel) { viewModel.effect.collect { effect -> when (effect) { is MaterialOperationsEffect.Message -> { message.value = effect.value; closeAfterToast.value = false }; is MaterialOperationsEffect.Completed -> { message.value = effect.value; closeAfterToast.value = true }; MaterialOperationsEffect.RequireRealName -> message.value = "请先进行实名认证" } } }
    // Hide the toast after a short delay and notify completion once the operation has finished.
    LaunchedEffect(message.value, closeAfterToast.value) { if (message.value != null) { delay(1500); message.value = null; if (closeAfterToast.value) onCompleted() } }
    // content receives the current toast text, or null when no toast is showing, so the caller
    // chooses where to draw it.
    content(message.value)
}
