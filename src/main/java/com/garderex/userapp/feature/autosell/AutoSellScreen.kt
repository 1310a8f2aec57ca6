/*
 * The auto-sell (挂单卖出) page: the metal tabs with the balance of the chosen metal, a form for
 * the target price and weight, and the metal's auto-sell orders with a cancel action. Toasts of
 * AutoSellViewModel go through AutoSellEffectCollector, which also clears the form on success.
 */
package com.garderex.userapp.feature.autosell

import androidx.compose.foundation.background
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
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.garderex.userapp.core.ui.AppTopBar
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppTypography
import com.garderex.userapp.domain.model.AutomatedOrder

/** One auto-sell order; only a pending order (status 3) can be cancelled, status 0 is a cancelled one. */
@Composable
internal fun AutoSellOrderRow(order: AutomatedOrder, onCancel: () -> Unit) {
    // The background sits between the two paddings, so the outer 16/6 dp margin stays outside the
    // surface colour and the 12 dp inner padding stays inside it.
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp)
            .background(AppColors.surface).padding(12.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
    ) {
        // weight(1f) gives the text column all the width left over, so the status action on the
        // right keeps its own size.
        Column(modifier = Modifier.weight(1f)) {
            Text("${order.price} 元/克 · ${order.weight} 克", style = AppTypography.body, color = AppColors.textPrimary)
            Text(order.createTime, style = AppTypography.hint, color = AppColors.textSecondary)
        }
        // Every status other than 3 and 0 goes to the else branch and shows as 已成交, so a status
        // value without its own branch also shows as 已成交.
        when (order.status) {
            3 -> TextButton(onClick = onCancel) { Text("撤销") }
            0 -> Text("已撤销", color = AppColors.textSecondary, modifier = Modifier.padding(top = 12.dp))
            else -> Text("已成交", color = AppColors.textSecondary, modifier = Modifier.padding(top = 12.dp))
        }
    }
}

@Composable
fun AutoSellScreen(viewModel: AutoSellViewModel, onBack: () -> Unit) {
    // collectAsState recomposes the screen each time the view model emits a new state.
    val state by viewModel.uiState.collectAsState()
    val snackbarHostState = remember { SnackbarHostState() }
    // toast holds at most one pending message at a time. The effect collector writes it, and the
    // LaunchedEffect below shows it and clears it.
    val toast = remember { mutableStateOf<String?>(null) }
    // The form text lives in composition state, not in the view model state. The collector
    // therefore gets these holders so it can clear them after a successful submit.
    val price = remember { mutableStateOf("") }
    val weight = remember { mutableStateOf("") }
    // Keyed on the view model, so effects are collected once per view model instance. Collection
    // restarts only if a different view model is passed in.
    LaunchedEffect(viewModel) { viewModel.effect.collect(AutoSellEffectCollector(toast, price, weight)) }
    // Load is sent when the screen first enters composition. Whether a repeated Load fetches again
    // is up to the view model.
    LaunchedEffect(viewModel) { viewModel.sendEvent(AutoSellEvent.Load) }
    // Keyed on the message value, so a new message restarts the effect. showSnackbar suspends
    // until the snackbar goes away, and setting the value back to null afterwards lets the same
    // text be shown again later.
    LaunchedEffect(toast.value) {
        toast.value?.let {
            snackbarHostState.showSnackbar(it)
            toast.value = null
        }
    }
    Scaffold(
        modifier = Modifier.testTag(AutoSellTestTags.SCREEN),
        topBar = {
            AppTopBar(title = "挂单卖出", pagePath = "auto_sell", onBack = onBack)
        },
        snackbarHost = { SnackbarHost(snackbarHostState) },
        containerColor = AppColors.background,
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            // The position of each name in this list is the index sent with SelectMetal. That
            // index is also compared with state.metalIndex to highlight the tab, so the list order
            // has to follow the view model's metal indices.
            Row(Modifier.fillMaxWidth().testTag(AutoSellTestTags.TABS), horizontalArrangement = Arrangement.SpaceEvenly) {
                listOf("黄金", "铂金", "白银").forEachIndexed { index, name ->
                    TextButton(
                        onClick = { viewModel.sendEvent(AutoSellEvent.SelectMetal(index)) },
                        modifier = Modifier.testTag(AutoSellTestTags.TAB_PREFIX + index),
                    ) { Text(name, color = if (index == state.metalIndex) AppColors.textPrimary else AppColors.textSecondary) }
                }
            }
            // Both the metal name and the balance come from state, so this line follows whichever
            // tab the view model has selected.
            Text(
                "可用${state.metalName}：${state.currentBalance} 克",
                style = AppTypography.body,
                color = AppColors.textPrimary,
                modifier = Modifier.padding(horizontal = 16.dp).testTag(AutoSellTestTags.BALANCE),
            )
            // The fields are not checked here. Their raw text goes out with Submit, and validation
            // results come back as toasts.
            Column(Modifier.fillMaxWidth().padding(16.dp).testTag(AutoSellTestTags.FORM), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                OutlinedTextField(
                    value = price.value,
                    onValueChange = { price.value = it },
                    label = { Text("卖出价格（元/克）") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                    modifier = Modifier.fillMaxWidth().testTag(AutoSellTestTags.PRICE_INPUT),
                )
                OutlinedTextField(
                    value = weight.value,
                    onValueChange = { weight.value = it },
                    label = { Text("卖出克重（克）") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                    modifier = Modifier.fillMaxWidth().testTag(AutoSellTestTags.WEIGHT_INPUT),
                )
                // Submit sends the current text of both fields exactly as typed, for example
                // "520.5" and "" when the weight field is left empty.
                Button(
                    onClick = { viewModel.sendEvent(AutoSellEvent.Submit(price.value, weight.value)) },
                    modifier = Modifier.fillMaxWidth().testTag(AutoSellTestTags.SUBMIT),
                ) { Text("提交挂单") }
            }
            Text("挂单记录", style = AppTypography.body, color = AppColors.textPrimary, modifier = Modifier.padding(horizontal = 16.dp).testTag(AutoSellTestTags.SECTION_TITLE))
            // The loading and error branches apply only while the list is empty. A failed refresh
            // or a reload with orders already present keeps the list on screen.
            when {
                state.loading && state.orders.isEmpty() -> Text("加载中…", modifier = Modifier.padding(16.dp))
                state.error != null && state.orders.isEmpty() ->
                    TextButton(onClick = { viewModel.sendEvent(AutoSellEvent.Refresh) }) { Text("${state.error}，点击重试") }
                state.orders.isEmpty() -> Text("暂无挂单", modifier = Modifier.padding(16.dp).testTag(AutoSellTestTags.EMPTY), color = AppColors.textSecondary)
                else -> LazyColumn(Modifier.fillMaxSize()) {
                    // Rows are keyed by order id, so each row stays tied to its order across
                    // reloads. LazyColumn throws if two items share a key.
                    items(state.orders, key = { it.id }) { order ->
                        AutoSellOrderRow(order) { viewModel.sendEvent(AutoSellEvent.Cancel(order.id)) }
                    }
                    // The load-more row exists only while state.hasMore is true.
                    if (state.hasMore) item {
                        TextButton(onClick = { viewModel.sendEvent(AutoSellEvent.LoadMore) }) {
                            // The label picks loading first, then the error, then the default. For
                            // example, loadingMore false with loadMoreError "网络超时" shows
                            // "网络超时，点击重试".
                            Text(if (state.loadingMore) "加载中…" else state.loadMoreError?.let { "$it，点击重试" } ?: "加载更多")
                        }
                    }
                }
            }
        }
    }
}
