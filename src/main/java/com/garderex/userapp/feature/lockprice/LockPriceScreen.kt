/*
 * Renders the lock-price trading page: a metal selector, a card with the current buy price, a
 * weight field with a create button, and the user's lock orders with countdowns and cancel
 * buttons. Data flows one way. LockPriceScreen collects the view model's uiState and hands it,
 * whole or in slices, to private composables. Those composables report user actions back only as
 * LockPriceEvent values through sendEvent. One-shot messages arrive on a separate effect flow and
 * appear as snackbars. Weight validation is not stored in state; it is worked out again from the
 * raw input on every recomposition.
 */
package com.garderex.userapp.feature.lockprice

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.garderex.userapp.core.money.Weight
import com.garderex.userapp.core.ui.AppPageScaffold
import com.garderex.userapp.core.ui.AppSnackbarHost
import com.garderex.userapp.core.ui.theme.AppBorders
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.util.currentTimeMillis
import com.garderex.userapp.domain.model.LockOrderStatus
import com.garderex.userapp.domain.model.LockPriceOrder
import com.garderex.userapp.domain.model.MetalType
import com.garderex.userapp.domain.model.isLockOrderExpired
import com.garderex.userapp.domain.model.isWeightValid
import kotlinx.coroutines.delay

/**
 * 锁价交易 Screen。
 *
 * Material 3、AppPageScaffold、AppSnackbarHost、PullToRefreshBox。
 */
@Composable
fun LockPriceScreen(
    viewModel: LockPriceViewModel,
    onBack: () -> Unit = {},
    modifier: Modifier = Modifier,
) {
    // Each new state from the view model recomposes the page, and collection pauses while the
    // lifecycle is below STARTED.
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    // remember keeps one host across recompositions, so a snackbar that is showing is not dropped
    // when the state changes.
    val snackbarHostState = remember { SnackbarHostState() }

    // With a Unit key the collector starts once, when the screen enters composition, and is
    // cancelled when it leaves. showSnackbar suspends until the snackbar is dismissed, so messages
    // queue and show one at a time, in the order they arrive.
    LaunchedEffect(Unit) {
        viewModel.effect.collect(LockPriceEffectCollector(snackbarHostState))
    }

    AppPageScaffold(
        title = "锁价交易",
        pagePath = "lock_price",
        onBack = onBack,
        containerColor = MaterialTheme.colorScheme.background,
        snackbarHost = { AppSnackbarHost(snackbarHostState) },
        modifier = modifier.fillMaxSize(),
    ) { innerPadding ->
        PullToRefreshBox(
            isRefreshing = uiState.isRefreshing,
            onRefresh = { viewModel.sendEvent(LockPriceEvent.Refresh) },
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding),
        ) {
            // Item order is fixed: metal chips, price card, weight form, list title, then one of
            // the loading, error or empty rows, then the orders and a bottom spacer.
            LazyColumn(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(horizontal = AppSpacing.large),
            ) {
                // 金属选择
                item {
                    Spacer(Modifier.height(AppSpacing.large))
                    Text("金属选择", style = MaterialTheme.typography.titleMedium)
                    Spacer(Modifier.height(AppSpacing.small))
                    // The chip row only reports taps; the highlighted chip changes only after the
                    // view model publishes a new selectedMetal.
                    MetalChipRow(
                        selectedMetal = uiState.selectedMetal,
                        onSelect = { viewModel.sendEvent(LockPriceEvent.SelectMetal(it)) },
                    )
                    Spacer(Modifier.height(AppSpacing.large))
                }

                // 当前价格
                item {
                    // The card receives the whole state because it needs both the selected metal's
                    // name and the nullable current price.
                    CurrentPriceCard(state = uiState)
                    Spacer(Modifier.height(AppSpacing.large))
                }

                // 重量输入 + 创建按钮
                item {
                    // The create event carries the raw input string as typed, not the Weight
                    // parsed in WeightInputSection for validation.
                    WeightInputSection(
                        state = uiState,
                        onWeightChanged = { viewModel.sendEvent(LockPriceEvent.WeightChanged(it)) },
                        onCreateOrder = {
                            viewModel.sendEvent(
                                LockPriceEvent.CreateOrder(
                                    metalCode = uiState.selectedMetal.code,
                                    weightStr = uiState.inputWeight,
                                ),
                            )
                        },
                    )
                    Spacer(Modifier.height(AppSpacing.section))
                }

                // 订单列表标题
                item {
                    Text("我的锁价单", style = MaterialTheme.typography.titleMedium)
                    Spacer(Modifier.height(AppSpacing.small))
                }

                // Loading
                if (uiState.isLoading) {
                    // The spinner row replaces the error and empty rows, because both of those
                    // rows check isLoading first.
                    item {
                        Column(
                            modifier = Modifier.fillMaxWidth(),
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            CircularProgressIndicator()
                        }
                    }
                }

                // Error
                uiState.error?.let { error ->
                    if (!uiState.isLoading) {
                        // The error row appears only once loading has finished, so a spinner and
                        // an error are never shown together. Retry goes back to the view model as
                        // its own event.
                        item {
                            Column(
                                modifier = Modifier.fillMaxWidth(),
                                verticalArrangement = Arrangement.Top,
                                horizontalAlignment = Alignment.CenterHorizontally,
                            ) {
                                Text(
                                    text = error,
                                    color = MaterialTheme.colorScheme.error,
                                    style = MaterialTheme.typography.bodyMedium,
                                )
                                Spacer(Modifier.height(AppSpacing.small))
                                OutlinedButton(
                                    onClick = { viewModel.sendEvent(LockPriceEvent.Retry) },
                                ) {
                                    Text("重试")
                                }
                            }
                        }
                    }
                }

                // Empty
                if (!uiState.isLoading && uiState.error == null) {
                    // The empty message needs no loading and no error as well as an empty list, so
                    // it never contradicts the spinner or the error text.
                    if (uiState.orders.isEmpty()) {
                        item {
                            Column(
                                modifier = Modifier.fillMaxWidth(),
                                verticalArrangement = Arrangement.Top,
                                horizontalAlignment = Alignment.CenterHorizontally,
                            ) {
                                Text(
                                    "暂无锁价单",
                                    style = MaterialTheme.typography.bodyMedium,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                )
                            }
                        }
                    }
                }

                // 订单列表
                items(
                    items = uiState.orders,
                    key = { it.id },
                ) { order ->
                    LockOrderItem(
                        order = order,
                        onCancel = { viewModel.sendEvent(LockPriceEvent.CancelOrder(order.id)) },
                    )
                }

                // The trailing spacer leaves room at the bottom so the last order card is not
                // flush with the screen edge.
                item {
                    Spacer(Modifier.height(AppSpacing.spacious))
                }
            }
        }
    }
}

// ---- 金属选择 ----

@Composable
private fun MetalChipRow(
    selectedMetal: MetalType,
    onSelect: (MetalType) -> Unit,
) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(AppSpacing.small),
        verticalAlignment = Alignment.Top,
    ) {
        // One chip is shown for every MetalType entry, in declaration order. Exactly one chip is
        // selected, because selection is an equality test against selectedMetal.
        MetalType.entries.forEach { metal ->
            FilterChip(
                selected = metal == selectedMetal,
                onClick = { onSelect(metal) },
                label = { Text(metal.displayName()) },
            )
        }
    }
}

// ---- 当前价格 ----

@Composable
private fun CurrentPriceCard(
    state: LockPriceState,
) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier.padding(AppSpacing.large),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = "当前${state.selectedMetal.displayName()}买入价",
                style = MaterialTheme.typography.titleSmall,
            )
            Spacer(Modifier.height(AppSpacing.small))
            // A null price shows the loading placeholder in the run branch. A loaded price that is
            // flagged isStale keeps its value on screen and adds a warning line under it.
            state.currentPrice?.let { price ->
                Text(
                    text = "¥${price.buyPrice.formatYuan()}/g",
                    style = MaterialTheme.typography.headlineSmall,
                    fontWeight = FontWeight.Bold,
                )
                if (price.isStale) {
                    Spacer(Modifier.height(AppSpacing.tiny))
                    Text(
                        "数据可能已过期",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.error,
                    )
                }
            } ?: run {
                Text(
                    "价格加载中…",
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
}

// ---- 重量输入 ----

@Composable
private fun WeightInputSection(
    state: LockPriceState,
    onWeightChanged: (String) -> Unit,
    onCreateOrder: () -> Unit,
) {
    // Blank input gives null with no error. Any exception from ofGramsRoundDown is caught by
    // runCatching and also becomes null. For example, "abc" becomes null, and "10" becomes a
    // Weight that is then range-checked.
    val parsedWeight = if (state.inputWeight.isBlank()) null
        else runCatching { Weight.ofGramsRoundDown(state.inputWeight) }.getOrNull()

    // Null after non-blank input means the text could not be parsed. A parsed weight that fails
    // isWeightValid gets the range message, which quotes 1g to 10000g. Blank input produces no
    // error text.
    val weightError = when {
        parsedWeight == null && state.inputWeight.isNotBlank() -> "请输入有效数字"
        parsedWeight != null && !isWeightValid(parsedWeight) -> "克重需在 1g ~ 10000g 范围内"
        else -> null
    }

    OutlinedTextField(
        value = state.inputWeight,
        onValueChange = onWeightChanged,
        modifier = Modifier.fillMaxWidth(),
        label = { Text("克重（g）") },
        placeholder = { Text("例如 10") },
        supportingText = weightError?.let {
            { Text(it, color = MaterialTheme.colorScheme.error) }
        },
        isError = weightError != null,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
        singleLine = true,
    )

    Spacer(Modifier.height(AppSpacing.medium))

    // The isNotBlank check is needed because blank input leaves weightError null. Creation also
    // waits for a loaded price and for any earlier create call to finish.
    val canCreate = state.currentPrice != null &&
        state.inputWeight.isNotBlank() &&
        weightError == null &&
        !state.isCreating

    Button(
        onClick = onCreateOrder,
        modifier = Modifier.fillMaxWidth(),
        enabled = canCreate,
    ) {
        // While creating, the button is already disabled by canCreate. The inline spinner and the
        // changed label show that a request is in flight.
        if (state.isCreating) {
            CircularProgressIndicator(
                modifier = Modifier.padding(end = AppSpacing.small),
                strokeWidth = AppBorders.progress,
            )
        }
        Text(if (state.isCreating) "创建中…" else "创建锁价单")
    }
}

// ---- 订单列表单项 ----

@Composable
fun LockOrderItem(
    order: LockPriceOrder,
    onCancel: () -> Unit,
) {
    // A single `now` feeds both the expiry check and the countdown text, so the two always agree
    // within one composition.
    var now by remember { mutableLongStateOf(currentTimeMillis()) }
    LaunchedEffect(order) {
        while (order.status == LockOrderStatus.LOCKED && !isLockOrderExpired(order, now)) {
            delay(1000)
            now = currentTimeMillis()
        }
    }
    val expired = isLockOrderExpired(order, now)

    Card(modifier = Modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier.padding(AppSpacing.large),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // weight(1f) gives the order number all leftover width, so the status label always
                // keeps its natural size at the right.
                Text(
                    text = "单号：${order.orderNo}",
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.weight(1f),
                )
                Text(
                    text = order.status.displayName(),
                    color = order.status.color(),
                    style = MaterialTheme.typography.labelMedium,
                )
            }

            Spacer(Modifier.height(AppSpacing.small))

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
            ) {
                Text(
                    text = "克重：${order.weight.formatGrams()}g",
                    style = MaterialTheme.typography.bodyMedium,
                )
                Text(
                    text = "锁定价：¥${order.lockedPrice.formatYuan()}/g",
                    style = MaterialTheme.typography.bodyMedium,
                    fontWeight = FontWeight.Medium,
                )
            }

            Spacer(Modifier.height(AppSpacing.tiny))

            // 过期时间
            if (order.status == LockOrderStatus.LOCKED) {
                val expiryText = if (expired) "已过期" else {
                    // This branch runs only for orders that are not expired. Integer division
                    // splits the milliseconds: 125_000 ms gives minLeft 2 and secLeft 5, shown as
                    // "剩余：2分5秒".
                    val msLeft = order.expiryAtMs - now
                    val minLeft = msLeft / 60_000
                    val secLeft = (msLeft % 60_000) / 1000
                    "剩余：${minLeft}分${secLeft}秒"
                }
                Text(
                    text = expiryText,
                    style = MaterialTheme.typography.bodySmall,
                    color = if (expired) MaterialTheme.colorScheme.error
                    else MaterialTheme.colorScheme.primary,
                )
            }

            // 取消按钮（仅未过期的 LOCKED 订单）
            if (order.status == LockOrderStatus.LOCKED && !expired) {
                // The cancel button appears only on LOCKED orders that have not expired. Used,
                // expired, cancelled and verified orders show their status with no action.
                Spacer(Modifier.height(AppSpacing.small))
                OutlinedButton(
                    modifier = Modifier.fillMaxWidth(),
                    onClick = onCancel,
                ) {
                    Text("取消订单")
                }
            }
        }
    }
}

// ---- 扩展函数 ----

private fun MetalType.displayName(): String = when (this) {
    // The when is an exhaustive expression over the enum, so adding a MetalType entry fails
    // compilation until a label is added here.
    MetalType.GOLD -> "黄金"
    MetalType.PLATINUM -> "铂金"
    MetalType.SILVER -> "白银"
}

/**
 * Every LockOrderStatus needs a label here; the exhaustive when makes a new status a compile error
 * until it is mapped.
 */
private fun LockOrderStatus.displayName(): String = when (this) {
    LockOrderStatus.LOCKED -> "锁价中"
    LockOrderStatus.USED -> "已使用"
    LockOrderStatus.EXPIRED -> "已过期"
    LockOrderStatus.CANCELLED -> "已取消"
    LockOrderStatus.VERIFIED -> "已审核"
}

@Composable
private fun LockOrderStatus.color(): Color = when (this) {
    LockOrderStatus.LOCKED -> MaterialTheme.colorScheme.primary
    LockOrderStatus.USED -> MaterialTheme.colorScheme.secondary
    LockOrderStatus.EXPIRED -> MaterialTheme.colorScheme.error
    LockOrderStatus.CANCELLED -> MaterialTheme.colorScheme.onSurfaceVariant
    LockOrderStatus.VERIFIED -> MaterialTheme.colorScheme.tertiary
}
