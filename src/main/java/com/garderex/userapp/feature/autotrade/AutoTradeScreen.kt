/*
 * Shows each gold alert as a record card in a lazy list, giving every card a delete callback bound
 * to its own alert. AutoTradeScreen is the price-alert page: a setting tab (metal, direction,
 * target price, create) and a records tab (the alerts, each with delete).
 */
package com.garderex.userapp.feature.autotrade

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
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
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.garderex.userapp.core.ui.AppTopBar
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppTypography
import com.garderex.userapp.domain.model.AlertDirection
import com.garderex.userapp.domain.model.MetalType
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.remember

import com.garderex.userapp.domain.model.GoldAlert

private fun LazyListScope.alertRecordItems(
    alerts: List<GoldAlert>,
    onDelete: (GoldAlert) -> Unit
) {
    items(alerts) { alert ->
        val handleDeleteClick = remember(onDelete, alert) {
            { onDelete(alert) }
        }
        AlertRecordCard(
            alert = alert,
            onDeleteClick = handleDeleteClick,
        )
    }
}

private fun MetalType.label(): String = when (this) {
    MetalType.GOLD -> "黄金"
    MetalType.PLATINUM -> "铂金"
    MetalType.SILVER -> "白银"
}

@Composable
private fun AlertRecordCard(alert: GoldAlert, onDeleteClick: () -> Unit) {
    val metal = MetalType.entries.firstOrNull { it.code == alert.metalCode }?.label().orEmpty()
    val direction = if (alert.direction == AlertDirection.ABOVE) "高于" else "低于"
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp)
            .background(AppColors.surface).padding(12.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text("$metal $direction ${alert.targetPrice.formatYuan()} 元/克", style = AppTypography.body, color = AppColors.textPrimary)
            Text(if (alert.triggered) "已触发" else "监控中 ${alert.createdAtText}", style = AppTypography.hint, color = AppColors.textSecondary)
        }
        TextButton(onClick = onDeleteClick) { Text("删除") }
    }
}

@Composable
fun AutoTradeScreen(viewModel: AutoTradeViewModel, onBack: () -> Unit) {
    val state by viewModel.uiState.collectAsState()
    val snackbarHostState = androidx.compose.runtime.remember { SnackbarHostState() }
    LaunchedEffect(viewModel) { viewModel.effect.collect(AutoTradeEffectCollector(snackbarHostState)) }
    Scaffold(
        topBar = {
            AppTopBar(title = "价格预警", pagePath = "auto_trade", onBack = onBack)
        },
        snackbarHost = { SnackbarHost(snackbarHostState) },
        containerColor = AppColors.background,
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            Row(Modifier.fillMaxWidth().testTag(GoldAlertTestTags.TABS), horizontalArrangement = Arrangement.SpaceEvenly) {
                AutoTradeTab.entries.forEach { tab ->
                    val title = if (tab == AutoTradeTab.SETTING) "设置预警" else "预警记录"
                    TextButton(onClick = { viewModel.sendEvent(AutoTradeEvent.SelectTab(tab)) }) {
                        Text(title, color = if (tab == state.selectedTab) AppColors.textPrimary else AppColors.textSecondary)
                    }
                }
            }
            if (state.selectedTab == AutoTradeTab.SETTING) {
                Column(Modifier.fillMaxWidth().padding(16.dp).testTag(GoldAlertTestTags.FORM), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    Row(Modifier.testTag(GoldAlertTestTags.METAL_FIELD), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        MetalType.entries.forEach { metal ->
                            val selected = metal == state.selectedMetal
                            Text(
                                metal.label(),
                                color = if (selected) AppColors.surface else AppColors.textPrimary,
                                modifier = Modifier.testTag(GoldAlertTestTags.METAL_PREFIX + metal.code)
                                    .background(if (selected) AppColors.textPrimary else AppColors.surface)
                                    .clickable { viewModel.sendEvent(AutoTradeEvent.SelectMetal(metal)) }
                                    .padding(horizontal = 12.dp, vertical = 6.dp),
                            )
                        }
                    }
                    Row(Modifier.testTag(GoldAlertTestTags.TRADE_FIELD), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        AlertDirection.entries.forEach { direction ->
                            val selected = direction == state.selectedDirection
                            Text(
                                if (direction == AlertDirection.ABOVE) "高于目标价" else "低于目标价",
                                color = if (selected) AppColors.surface else AppColors.textPrimary,
                                modifier = Modifier.testTag(GoldAlertTestTags.DIRECTION_PREFIX + direction.name)
                                    .background(if (selected) AppColors.textPrimary else AppColors.surface)
                                    .clickable { viewModel.sendEvent(AutoTradeEvent.DirectionChanged(direction)) }
                                    .padding(horizontal = 12.dp, vertical = 6.dp),
                            )
                        }
                    }
                    OutlinedTextField(
                        value = state.targetPriceInput,
                        onValueChange = { viewModel.sendEvent(AutoTradeEvent.TargetPriceChanged(it)) },
                        label = { Text("目标价格（元/克）") },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth().testTag(GoldAlertTestTags.PRICE_FIELD),
                    )
                    Button(
                        onClick = { viewModel.sendEvent(AutoTradeEvent.CreateAlert) },
                        enabled = !state.isCreating,
                        modifier = Modifier.fillMaxWidth().testTag(GoldAlertTestTags.FOOTER),
                    ) { Text("设置预警") }
                }
            } else {
                when {
                    state.isLoading && state.alerts.isEmpty() -> Text("加载中…", modifier = Modifier.padding(16.dp))
                    state.error != null -> TextButton(onClick = { viewModel.sendEvent(AutoTradeEvent.Retry) }) { Text("${state.error}，点击重试") }
                    state.alerts.isEmpty() -> Text("暂无预警记录", modifier = Modifier.padding(16.dp), color = AppColors.textSecondary)
                    else -> LazyColumn(Modifier.fillMaxSize()) {
                        alertRecordItems(state.alerts) { alert -> viewModel.sendEvent(AutoTradeEvent.CancelAlert(alert.id)) }
                    }
                }
            }
        }
    }
}
