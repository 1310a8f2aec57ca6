/*
 * Shows the final payment step of a group-buy order and turns every user action into a
 * GroupBuyFinalPaymentEvent sent to the view model. One state object from uiState decides whether
 * a spinner, a failure panel with retry or the order content is shown. One-off effects come on a
 * separate stream and become navigation callbacks or snackbar messages. Each overlay is shown only
 * from a flag in that state, and closing an overlay is also an event, so the view model decides
 * what is open.
 */
package com.garderex.userapp.feature.groupbuy

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.garderex.userapp.core.ui.CommonStatusContent
import com.garderex.userapp.core.ui.CommonStatusType
import com.garderex.userapp.feature.materialtopup.MaterialTopUpCheckout
import com.garderex.userapp.feature.materialtopup.MaterialTopUpConfirmDialog
import com.garderex.userapp.feature.materialtopup.MaterialTopUpConfirmation
import com.garderex.userapp.feature.order.CloudProcAgreementSheet
import com.garderex.userapp.feature.order.OrderPayPasswordSheet
import com.garderex.userapp.navigation.AppRoutes

/**
 * Fixed express choices, each with a display label, a price kept as text and an integer. The third
 * choice is priced at 0.00.
 */
private val groupExpressOptions = listOf(
    GroupBuyExpressOption("顺丰陆运", "15.00", 2),
    GroupBuyExpressOption("顺丰空运", "24.00", 3),
    GroupBuyExpressOption("顺丰到付", "0.00", 4),
)

@Composable
fun GroupBuyFinalPaymentScreen(
    viewModel: GroupBuyFinalPaymentViewModel,
    onBack: () -> Unit,
    onNavigateOrders: () -> Unit,
    onNavigateMaterialPayment: (MaterialTopUpCheckout, (Double) -> Unit) -> Unit = { _, _ -> },
    onRequireRealName: () -> Unit,
    onManageAddresses: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Collection follows the lifecycle, so state is not gathered while the screen is below the
    // started state.
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    val snackbarHostState = remember { SnackbarHostState() }

    // Keyed on Unit, this sends Load once each time the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { viewModel.sendEvent(GroupBuyFinalPaymentEvent.Load) }
    // Routes one-off effects from the view model to navigation and the message host.
    LaunchedEffect(Unit) {
        // Effects are handled one at a time. showSnackbar suspends until the message is dismissed,
        // so later effects wait behind it.
        viewModel.effect.collect { effect ->
            when (effect) {
                GroupBuyFinalPaymentEffect.NavigateOrders -> onNavigateOrders()
                is GroupBuyFinalPaymentEffect.NavigateMaterialPayment -> onNavigateMaterialPayment(effect.checkout, effect.onRefresh)
                GroupBuyFinalPaymentEffect.NavigateRealName -> onRequireRealName()
                is GroupBuyFinalPaymentEffect.Message -> snackbarHostState.showSnackbar(effect.text)
            }
        }
    }

    Box(modifier = modifier.fillMaxSize().background(groupBg), contentAlignment = Alignment.TopStart) {
        Column(modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            GroupBuyHeader(
                title = "确认团购订单",
                subtitle = AppRoutes.groupBuyPayment(viewModel.pinkId),
                onBack = onBack,
            )

            when {
                // The spinner replaces the page only when nothing has loaded yet. If loading is
                // true while an order is already present, the else branch keeps the content on
                // screen during a reload.
                state.loading && state.order == null -> {
                    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator(color = groupGold)
                    }
                }
                // Reached when loading has finished without an order. The retry action sends the
                // same Load event as the first load.
                state.order == null -> {
                    CommonStatusContent(
                        statusType = CommonStatusType.LOAD_FAILED,
                        title = "团购订单加载失败，请重新尝试",
                        onAction = { viewModel.sendEvent(GroupBuyFinalPaymentEvent.Load) },
                        modifier = Modifier.fillMaxSize(),
                    )
                }
                else -> GroupBuyFinalPaymentContent(state = state, onEvent = viewModel::sendEvent)
            }
        }

        // Placed after the column inside the Box, so messages draw on top of the page content.
        GroupMessageHost(snackbarHostState = snackbarHostState, modifier = Modifier.align(Alignment.Center))
    }

    // Overlays sit outside the Box and depend only on state flags, so several could be composed at
    // once if more than one flag were set.
    if (state.showAgreement) {
        CloudProcAgreementSheet(
            loading = state.agreementHtml.isBlank(),
            html = state.agreementHtml,
            onConfirm = { viewModel.sendEvent(GroupBuyFinalPaymentEvent.ConfirmAgreement) },
            onDismiss = { viewModel.sendEvent(GroupBuyFinalPaymentEvent.CloseAgreement) },
        )
    }

    if (state.showPassword) {
        OrderPayPasswordSheet(
            processing = state.paying,
            onDismiss = { viewModel.sendEvent(GroupBuyFinalPaymentEvent.DismissPassword) },
            onSubmit = { viewModel.sendEvent(GroupBuyFinalPaymentEvent.SubmitPassword(it)) },
        )
    }

    if (state.showWeights) {
        // The weight sheet needs the order, so the flag alone shows nothing while order is null.
        state.order?.let { order ->
            GroupWeightSheet(
                order = order,
                onDismiss = { viewModel.sendEvent(GroupBuyFinalPaymentEvent.HideWeights) },
            )
        }
    }

    if (state.showAddressSheet) {
        GroupAddressSheet(
            addresses = state.addresses,
            selectedAddressId = state.selectedAddressId,
            onSelect = { viewModel.sendEvent(GroupBuyFinalPaymentEvent.SelectAddress(it)) },
            onManage = {
                viewModel.sendEvent(GroupBuyFinalPaymentEvent.CloseAddresses)
                onManageAddresses()
            },
            onDismiss = { viewModel.sendEvent(GroupBuyFinalPaymentEvent.CloseAddresses) },
        )
    }

    if (state.showExpressSheet) {
        GroupExpressSheet(
            selected = state.selectedExpress,
            onSelect = { viewModel.sendEvent(GroupBuyFinalPaymentEvent.SelectExpress(it)) },
            onDismiss = { viewModel.sendEvent(GroupBuyFinalPaymentEvent.CloseExpress) },
        )
    }

    if (state.showTopUpConfirm) {
        // The dialog appears only when the flag is set and the confirmation is non-null.
        state.topUpConfirmation?.let { confirmation ->
            MaterialTopUpConfirmDialog(
                confirmation = confirmation,
                processing = state.toppingUp,
                onDismiss = { viewModel.sendEvent(GroupBuyFinalPaymentEvent.DismissTopUp) },
                onConfirm = { viewModel.sendEvent(GroupBuyFinalPaymentEvent.ConfirmTopUp) },
            )
        }
    }
}
