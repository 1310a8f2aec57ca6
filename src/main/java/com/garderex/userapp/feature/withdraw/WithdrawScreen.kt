/*
 * The metal withdraw (提货) page: pick a metal, type a weight, choose delivery or self pickup and
 * create the order; below, the user's withdraw orders with a cancel action for submitted ones.
 * Errors and results come from WithdrawViewModel's effects as snackbar messages.
 */
package com.garderex.userapp.feature.withdraw

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.garderex.userapp.core.ui.AppTopBar
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppTypography
import com.garderex.userapp.domain.model.FulfillmentType
import com.garderex.userapp.domain.model.MetalType
import com.garderex.userapp.domain.model.WithdrawOrder
import com.garderex.userapp.domain.model.WithdrawStatus

/**
 * Gives each metal the label used both on the selector chips and in the order cards. The when has
 * no else branch, so a new MetalType entry will not compile until it gets a label here.
 */
private fun MetalType.label(): String = when (this) {
    MetalType.GOLD -> "黄金"
    MetalType.PLATINUM -> "铂金"
    MetalType.SILVER -> "白银"
}

/**
 * Gives each of the six statuses the label shown at the end of an order card's second line. There
 * is no else branch, so a new WithdrawStatus must be added here before the code compiles.
 */
private fun WithdrawStatus.label(): String = when (this) {
    WithdrawStatus.SUBMITTED -> "已提交"
    WithdrawStatus.PROCESSING -> "处理中"
    WithdrawStatus.SHIPPED -> "已发货"
    WithdrawStatus.READY_FOR_PICKUP -> "待自提"
    WithdrawStatus.COMPLETED -> "已完成"
    WithdrawStatus.CANCELLED -> "已取消"
}

/**
 * Draws one withdraw order row. Only a SUBMITTED order gets the cancel button, so an order that is
 * processing, shipped, ready for pickup, completed or cancelled cannot be cancelled from this
 * list.
 */
@Composable
private fun WithdrawOrderCard(order: WithdrawOrder, onCancel: () -> Unit) {
    // Modifier order matters here. The first padding is the gap between cards and stays outside
    // the surface colour. The padding after background is the inner spacing and is painted.
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp)
            .background(AppColors.surface).padding(12.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
    ) {
        // weight(1f) gives the text column all the width left over, so the cancel button stays at
        // the right edge even when the text is long.
        Column(modifier = Modifier.weight(1f)) {
            Text("${order.metal.label()} ${order.weight.formatGrams()}g", style = AppTypography.body, color = AppColors.textPrimary)
            Text(
                "${order.orderNo} · ${if (order.fulfillmentType == FulfillmentType.SELF_PICKUP) "自提" else "快递"} · ${order.status.label()}",
                style = AppTypography.hint,
                color = AppColors.textSecondary,
            )
        }
        // The callback is passed in by the caller, which already knows the orderNo, so the card
        // itself never builds the event.
        if (order.status == WithdrawStatus.SUBMITTED) TextButton(onClick = onCancel) { Text("取消") }
    }
}

/**
 * Draws what the view model holds and turns each tap into a WithdrawEvent. Selection, the weight
 * text and the busy flags all come back through uiState, so this screen keeps no state of its own
 * apart from the snackbar host.
 */
@Composable
fun WithdrawScreen(viewModel: WithdrawViewModel, onBack: () -> Unit) {
    // Each new state from the view model triggers a recomposition with the fresh selection, input
    // and list.
    val state by viewModel.uiState.collectAsState()
    val snackbarHostState = remember { SnackbarHostState() }
    // The collector is keyed on the view model, so it restarts only when a different instance is
    // passed in. showSnackbar suspends until the message is gone, so the next effect is not taken
    // until the current snackbar has closed.
    LaunchedEffect(viewModel) {
        viewModel.effect.collect { effect ->
            when (effect) {
                is WithdrawEffect.CreateSuccess -> snackbarHostState.showSnackbar("提货单已提交：${effect.orderNo}")
                is WithdrawEffect.ShowError -> snackbarHostState.showSnackbar(effect.message)
                // CancelSuccess carries no data and is matched as a single object, without is. The
                // list itself changes only through the view model's state.
                WithdrawEffect.CancelSuccess -> snackbarHostState.showSnackbar("已取消")
            }
        }
    }
    Scaffold(
        topBar = {
            AppTopBar(title = "提货", pagePath = "withdraw", onBack = onBack)
        },
        snackbarHost = { SnackbarHost(snackbarHostState) },
        containerColor = AppColors.background,
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            // The order form, in this sequence: metal, fulfilment type, weight, then submit.
            Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Chips appear in enum order. A tap only sends SelectMetal, and the highlight
                    // follows state.selectedMetal, so the chip changes only after the view model
                    // updates its state.
                    MetalType.entries.forEach { metal ->
                        val selected = metal == state.selectedMetal
                        Text(
                            metal.label(),
                            color = if (selected) AppColors.surface else AppColors.textPrimary,
                            modifier = Modifier.background(if (selected) AppColors.textPrimary else AppColors.surface)
                                .clickable { viewModel.sendEvent(WithdrawEvent.SelectMetal(metal)) }
                                .padding(horizontal = 12.dp, vertical = 6.dp),
                        )
                    }
                }
                // The same chip pattern as the metal row. Only SELF_PICKUP gets the store-pickup
                // label; every other fulfilment type is labelled as express delivery.
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    FulfillmentType.entries.forEach { type ->
                        val selected = type == state.fulfillmentType
                        Text(
                            if (type == FulfillmentType.SELF_PICKUP) "门店自提" else "快递配送",
                            color = if (selected) AppColors.surface else AppColors.textPrimary,
                            modifier = Modifier.background(if (selected) AppColors.textPrimary else AppColors.surface)
                                .clickable { viewModel.sendEvent(WithdrawEvent.SetFulfillmentType(type)) }
                                .padding(horizontal = 12.dp, vertical = 6.dp),
                        )
                    }
                }
                // A controlled field: it shows state.inputWeight, and each keystroke sends
                // WeightChanged, so the text on screen is whatever the view model stores. The
                // decimal keyboard is only a hint, and pasted text still reaches the event
                // unchanged.
                OutlinedTextField(
                    value = state.inputWeight,
                    onValueChange = { viewModel.sendEvent(WithdrawEvent.WeightChanged(it)) },
                    label = { Text("提货克重（g）") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                    modifier = Modifier.fillMaxWidth(),
                )
                // The button is disabled while isCreating, so a second tap cannot send another
                // CreateOrder before the first one finishes.
                Button(
                    onClick = { viewModel.sendEvent(WithdrawEvent.CreateOrder) },
                    enabled = !state.isCreating,
                    modifier = Modifier.fillMaxWidth(),
                ) { Text(if (state.isCreating) "提交中…" else "提交提货") }
            }
            Text("提货记录", style = AppTypography.body, color = AppColors.textPrimary, modifier = Modifier.padding(horizontal = 16.dp))
            // The branch order decides what shows. Loading text and the error appear only while
            // the list is empty. For example, isLoading with three orders still shows the three
            // orders, and an error after orders have loaded leaves them on screen.
            when {
                state.isLoading && state.orders.isEmpty() -> Text("加载中…", modifier = Modifier.padding(16.dp))
                state.error != null && state.orders.isEmpty() ->
                    TextButton(onClick = { viewModel.sendEvent(WithdrawEvent.Retry) }) { Text("${state.error}，点击重试") }
                // This branch is reached only when nothing is loading, there is no error and the
                // list is empty.
                state.orders.isEmpty() -> Text("暂无提货记录", modifier = Modifier.padding(16.dp), color = AppColors.textSecondary)
                else -> LazyColumn(Modifier.fillMaxSize()) {
                    // Rows are keyed by orderNo so they keep their identity when the list changes.
                    // LazyColumn requires unique keys, so two orders with the same number would
                    // fail here.
                    items(state.orders, key = { it.orderNo }) { order ->
                        WithdrawOrderCard(order) { viewModel.sendEvent(WithdrawEvent.CancelOrder(order.orderNo)) }
                    }
                }
            }
        }
    }
}
