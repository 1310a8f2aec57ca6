/*
 * Shows the instant gold orders page. The route composable watches the auth session and, only
 * while a session exists, builds an orders view model, puts it in a ViewModelStore, and passes it
 * to the content composable. The store is cleared when that part of the composition goes away. The
 * content collects the model's single UI state and turns taps into Refresh or More events. The
 * spinner, notice, empty text, order rows, error and footer button are all derived from that one
 * state. Navigation leaves through onNavigate with a route string.
 */
package com.garderex.userapp.feature.wallet

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.lifecycle.ViewModelStore
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppShapes
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography
import com.garderex.userapp.domain.model.WalletRecordTab
import com.garderex.userapp.domain.repository.AuthRepository
import com.garderex.userapp.domain.repository.InstantGoldOrder
import com.garderex.userapp.domain.repository.InstantGoldOrdersRepository
import com.garderex.userapp.navigation.AppRoutes

@Composable
fun InstantGoldOrdersRoute(
    repository: InstantGoldOrdersRepository,
    auth: AuthRepository,
    onBack: () -> Unit,
    onNavigate: (String) -> Unit,
) {
    // With an initial value of null, the login prompt shows until the session flow emits its first
    // value.
    val session by remember(auth) { auth.observeSession() }.collectAsState(initial = null)
    Column(
        modifier = Modifier.fillMaxSize().background(AppColors.background)
    ) {
        WalletPageTopBar("买料订单", "instant_gold_orders", onBack)
        // Recreate the orders view model whenever the logged-in session changes
        key(session?.token) {
            if (session == null) {
                Text("请登录后查看买料订单", modifier = Modifier.padding(AppSpacing.medium), style = AppTypography.body)
            } else {
                // The model is remembered on repository inside key(session?.token), so a new token
                // gives a fresh model, while recompositions with the same token keep the existing
                // one.
                val model = remember(repository) { InstantGoldOrdersViewModel(repository) }
                val store = remember(model) {
                    // The store takes ownership of the model, so that store.clear() in the dispose
                    // block clears it when the branch leaves composition or the token changes.
                    ViewModelStore().also { it.put("orders", model) }
                }
                DisposableEffect(store) { onDispose { store.clear() } }
                InstantGoldOrdersContent(model, onNavigate)
            }
        }
    }
}

@Composable
private fun InstantGoldOrdersContent(model: InstantGoldOrdersViewModel, onNavigate: (String) -> Unit) {
    val state by model.uiState.collectAsState()
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = AppSpacing.medium),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top,
    ) {
        TextButton(onClick = { onNavigate("vault") }) { Text("返回金库") }
        TextButton(onClick = { onNavigate(AppRoutes.walletRecords(WalletRecordTab.BUY_MATERIAL)) }) {
            Text("买料记录")
        }
        // Refresh is disabled while a page is loading or querying is non-null, so requests cannot
        // overlap.
        TextButton(
            onClick = { model.sendEvent(InstantGoldOrdersEvent.Refresh) },
            enabled = !state.loading && state.querying == null,
        ) {
            Text("刷新")
        }
    }
    // The notice is shown above the list, independently of the error and loading rows.
    state.notice?.let {
        Text(it, modifier = Modifier.padding(horizontal = AppSpacing.medium), style = AppTypography.hint)
    }
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(AppSpacing.medium),
        verticalArrangement = Arrangement.spacedBy(AppSpacing.medium),
    ) {
        if (state.loading) {
            item {
                CircularProgressIndicator(
                    modifier = Modifier.padding(AppSpacing.medium),
                    color = AppColors.actionGold,
                )
            }
        }
        // The empty text appears only when nothing is loading and there is no error, so a failed
        // first load shows its error message instead.
        if (state.items.isEmpty() && !state.loading && state.error == null) {
            item { Text("暂无买料订单", style = AppTypography.body) }
        }
        // Keying rows by id keeps each row's state attached to its order as pages are added;
        // Compose LazyColumn requires these keys to be unique.
        items(state.items, key = { it.id }) { order ->
            InstantGoldOrderItem(order, model, state)
        }
        state.error?.let {
            item { Text(it, style = AppTypography.hint) }
        }
        // The footer shows when a load failed or more pages remain, and it serves as both the
        // retry button and the load-more button.
        if (state.error != null || state.more) {
            item {
                // The && binds before ||, so the tap sends Refresh when there is an error with
                // retryRefresh set, or when page is 0; otherwise it sends More. For example, an
                // error on a later page with retryRefresh false sends More, and the next page is
                // requested again.
                TextButton(
                    onClick = {
                        val retry = state.error != null && state.retryRefresh ||
                            state.page == 0
                        model.sendEvent(
                            if (retry) InstantGoldOrdersEvent.Refresh
                            else InstantGoldOrdersEvent.More,
                        )
                    },
                    enabled = !state.loading && state.querying == null,
                ) {
                    // The label says retry whenever there is an error, even when the tap will send
                    // More.
                    Text(
                        if (state.error != null) "重试加载" else "加载更多",
                        style = AppTypography.body,
                    )
                }
            }
        }
    }
}

/** One buy-gold order: its figures and status; an unpaid one (status 0) can have its payment queried. */
@Composable
private fun InstantGoldOrderItem(order: InstantGoldOrder, model: InstantGoldOrdersViewModel, state: InstantGoldOrdersState) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(AppShapes.card)
            .background(AppColors.surface)
            .padding(AppSpacing.medium),
    ) {
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            Text(order.orderNo, style = AppTypography.hint)
            Text(order.statusName, color = AppColors.actionGold, style = AppTypography.hint)
        }
        Text("${order.metalName} ${order.weight}g · 单价 ${order.realTimePrice}", style = AppTypography.body)
        Text("金额 ¥${order.payAmount} · ${order.payTypeName}", style = AppTypography.body)
        Text(order.createTime, color = AppColors.textHint, style = AppTypography.hint)
        if (order.status == 0 && order.payType.isNotBlank()) {
            TextButton(
                onClick = { model.sendEvent(InstantGoldOrdersEvent.Query(order.id)) },
                enabled = !state.loading && state.querying == null,
            ) {
                Text(if (state.querying == order.id) "查询中…" else "查询支付结果")
            }
        }
    }
}
