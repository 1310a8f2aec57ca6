/*
 * The after-sale pages driven by AfterSaleViewModel: the list (tab 0 item after-sales, tab 1
 * refunding orders of one mall type), the whole-order refund application, and the refund detail
 * read from OrderRepository. Toasts from the view model show over the page for two seconds.
 */
package com.garderex.userapp.feature.aftersale

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import coil3.compose.AsyncImage
import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.core.ui.AppPageScaffold
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppShapes
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography
import com.garderex.userapp.core.util.toSafeUserMessage
import com.garderex.userapp.domain.model.ItemAfterSaleRecord
import com.garderex.userapp.domain.model.Order
import com.garderex.userapp.domain.repository.OrderRepository
import com.garderex.userapp.navigation.AppRoutes
import kotlinx.coroutines.delay

internal val TextDark = AppColors.textPrimary
internal val TextGray = AppColors.textSecondary
private val PageBg = AppColors.background
private val CardBg = AppColors.surface
private val Gold = AppColors.actionGold

@Composable
fun AfterSaleListScreen(
    viewModel: AfterSaleViewModel,
    mallType: Int,
    onBack: () -> Unit,
    onOpenRefundDetail: (String) -> Unit,
    onOpenItemAfterSale: (Long) -> Unit,
) {
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    var toast by remember { mutableStateOf("") }
    LaunchedEffect(viewModel, mallType) { viewModel.sendEvent(AfterSaleEvent.LoadList(mallType)) }
    LaunchedEffect(viewModel) {
        viewModel.effect.collect { effect ->
            if (effect is AfterSaleEffect.ShowToast) toast = effect.message.toSafeUserMessage()
        }
    }
    AfterSalePage(title = "售后/退款", pagePath = AppRoutes.afterSaleList(mallType), onBack = onBack, toast = toast, onToastShown = { toast = "" }) {
        Column(Modifier.fillMaxSize()) {
            Row(Modifier.fillMaxWidth().background(CardBg)) {
                listOf("商品售后", "退款订单").forEachIndexed { index, label ->
                    val selected = state.selectedTab == index
                    Box(
                        Modifier.weight(1f).clickable { viewModel.sendEvent(AfterSaleEvent.SwitchTab(index)) }
                            .padding(vertical = AppSpacing.medium).testTag("after_sale_tab_$index"),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(label, color = if (selected) Gold else TextDark, fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal)
                    }
                }
            }
            val empty = if (state.selectedTab == 0) state.itemAfterSales.isEmpty() else state.orders.isEmpty()
            when {
                state.loading && empty -> AfterSaleCentered { CircularProgressIndicator(color = Gold) }
                state.error != null && empty -> AfterSaleCentered {
                    Text(state.error.orEmpty(), color = TextGray, modifier = Modifier.clickable { viewModel.sendEvent(AfterSaleEvent.Refresh) })
                }
                empty -> AfterSaleCentered { Text("暂无售后记录", color = TextGray) }
                else -> LazyColumn(
                    Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(AppSpacing.medium),
                    verticalArrangement = Arrangement.spacedBy(AppSpacing.medium),
                ) {
                    if (state.selectedTab == 0) {
                        items(state.itemAfterSales, key = { it.id }) { record ->
                            ItemAfterSaleCard(record) { onOpenItemAfterSale(record.id) }
                        }
                    } else {
                        items(state.orders, key = { it.orderNo }) { order ->
                            AfterSaleOrderCard(order) { onOpenRefundDetail(order.orderNo) }
                        }
                    }
                    if (state.hasMore) item {
                        LaunchedEffect(state.page) { viewModel.sendEvent(AfterSaleEvent.LoadMore) }
                        Text(state.loadMoreError ?: "加载中…", color = TextGray, style = AppTypography.hint)
                    }
                }
            }
        }
    }
}

@Composable
internal fun ItemAfterSaleCard(record: ItemAfterSaleRecord, onClick: () -> Unit) {
    Column(
        Modifier.fillMaxWidth().clip(AppShapes.card).background(CardBg).clickable(onClick = onClick).padding(AppSpacing.medium),
        verticalArrangement = Arrangement.spacedBy(AppSpacing.small),
    ) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            Text("售后单号 ${record.afterSaleNo}", color = TextGray, style = AppTypography.hint)
            Text(record.statusText, color = Gold, style = AppTypography.hint)
        }
        record.details.forEach { detail ->
            AfterSaleProductRow(AfterSaleProductUi(detail.productName, detail.image, detail.sku, detail.qty))
        }
        Text("预计退款 ¥${record.estimatedRefundYuan}", color = TextDark, style = AppTypography.body)
    }
}

@Composable
internal fun AfterSaleOrderCard(order: Order, onClick: () -> Unit) {
    Column(
        Modifier.fillMaxWidth().clip(AppShapes.card).background(CardBg).clickable(onClick = onClick).padding(AppSpacing.medium),
        verticalArrangement = Arrangement.spacedBy(AppSpacing.small),
    ) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            Text("订单号 ${order.orderNo}", color = TextGray, style = AppTypography.hint)
            Text(order.statusMessage.ifBlank { "退款中" }, color = Gold, style = AppTypography.hint)
        }
        order.items.forEach { AfterSaleProductRow(AfterSaleProductUi(it.name, it.image, it.specification, it.qty)) }
        Text("退款金额 ¥${(order.refundAmount ?: order.total).formatYuan()}", color = TextDark, style = AppTypography.body)
    }
}

@Composable
internal fun AfterSaleProductRow(product: AfterSaleProductUi) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(AppSpacing.small)) {
        AsyncImage(
            model = product.image,
            contentDescription = product.name,
            modifier = Modifier.size(56.dp).clip(AppShapes.card).background(PageBg),
        )
        Column(Modifier.weight(1f)) {
            Text(product.name, color = TextDark, style = AppTypography.body)
            if (product.sku.isNotBlank()) Text(product.sku, color = TextGray, style = AppTypography.hint)
        }
        Text("x${product.qty}", color = TextGray, style = AppTypography.hint)
    }
}

@Composable
fun AfterSaleApplyScreen(
    viewModel: AfterSaleViewModel,
    orderNo: String,
    onBack: () -> Unit,
    onSubmitted: () -> Unit,
) {
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    var toast by remember { mutableStateOf("") }
    LaunchedEffect(viewModel, orderNo) { viewModel.sendEvent(AfterSaleEvent.LoadApply(orderNo)) }
    LaunchedEffect(viewModel) {
        viewModel.effect.collect { effect ->
            when (effect) {
                is AfterSaleEffect.ShowToast -> toast = effect.message.toSafeUserMessage()
                AfterSaleEffect.Submitted -> onSubmitted()
            }
        }
    }
    AfterSalePage(title = "申请退款", pagePath = AppRoutes.afterSaleApply(orderNo), onBack = onBack, toast = toast, onToastShown = { toast = "" }) {
        val info = state.applyInfo
        when {
            info == null && state.loading -> AfterSaleCentered { CircularProgressIndicator(color = Gold) }
            info == null -> AfterSaleCentered {
                Text(state.error ?: "订单信息加载失败", color = TextGray,
                    modifier = Modifier.clickable { viewModel.sendEvent(AfterSaleEvent.LoadApply(orderNo)) })
            }
            else -> Column(
                Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(AppSpacing.medium),
                verticalArrangement = Arrangement.spacedBy(AppSpacing.medium),
            ) {
                Column(Modifier.fillMaxWidth().clip(AppShapes.card).background(CardBg).padding(AppSpacing.medium),
                    verticalArrangement = Arrangement.spacedBy(AppSpacing.small)) {
                    Text("订单号 ${info.orderNo}", color = TextGray, style = AppTypography.hint)
                    info.items.forEach { AfterSaleProductRow(AfterSaleProductUi(it.name, it.image, it.specification, it.qty)) }
                    Text("退款金额 ¥${info.payPrice.formatYuan()}", color = TextDark, fontWeight = FontWeight.Bold)
                }
                Column(Modifier.fillMaxWidth().clip(AppShapes.card).background(CardBg).padding(AppSpacing.medium)) {
                    Text("退款原因", color = TextDark, fontWeight = FontWeight.Bold)
                    state.reasons.forEachIndexed { index, reason ->
                        Row(
                            Modifier.fillMaxWidth().clickable { viewModel.sendEvent(AfterSaleEvent.SelectReason(index)) },
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            RadioButton(selected = state.selectedReasonIndex == index, onClick = { viewModel.sendEvent(AfterSaleEvent.SelectReason(index)) })
                            Text(reason, color = TextDark)
                        }
                    }
                    OutlinedTextField(
                        value = state.customReason,
                        onValueChange = { viewModel.sendEvent(AfterSaleEvent.UpdateCustomReason(it)) },
                        label = { Text("其他原因，可直接输入") },
                        modifier = Modifier.fillMaxWidth(),
                    )
                    OutlinedTextField(
                        value = state.expressNo,
                        onValueChange = { viewModel.sendEvent(AfterSaleEvent.UpdateExpressNo(it)) },
                        label = { Text("退货物流单号") },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth(),
                    )
                    OutlinedTextField(
                        value = state.explain,
                        onValueChange = { viewModel.sendEvent(AfterSaleEvent.UpdateExplain(it)) },
                        label = { Text("补充说明") },
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
                Button(
                    onClick = { viewModel.sendEvent(AfterSaleEvent.Submit) },
                    enabled = !state.submitting,
                    colors = ButtonDefaults.buttonColors(containerColor = Gold),
                    modifier = Modifier.fillMaxWidth().testTag("after_sale_submit"),
                ) { Text(if (state.submitting) "提交中…" else "提交申请", color = Color.White) }
            }
        }
    }
}

@Composable
fun RefundAfterSaleDetailScreen(
    orderNo: String,
    orderRepository: OrderRepository,
    onBack: () -> Unit,
) {
    var detail by remember { mutableStateOf<AfterSaleDetailUi?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var reload by remember { mutableStateOf(0) }
    LaunchedEffect(orderNo, reload) {
        error = null
        val order = orderRepository.getOrderDetail(orderNo)
        val refund = (orderRepository.getRefundDetail(orderNo) as? ApiResult.Success)?.data
        when (order) {
            is ApiResult.Success -> {
                val o = order.data
                val completed = (o.refundStatus ?: 0) == 2
                detail = AfterSaleDetailUi(
                    status = refund?.status?.takeIf { it.isNotBlank() } ?: o.statusMessage.ifBlank { "退款中" },
                    completed = completed,
                    badge = if (completed) "已完成" else "处理中",
                    description = if (completed) "退款已退回原支付账户" else "商家审核中，请耐心等待",
                    products = o.items.map { AfterSaleProductUi(it.name, it.image, it.specification, it.qty) },
                    quantity = o.items.sumOf { it.qty },
                    refund = (o.refundAmount ?: o.total).formatYuan(),
                    integral = null,
                    weight = null,
                    afterSaleNo = null,
                    orderNo = o.orderNo,
                    appliedAt = o.refundAppliedAt.takeIf { it.isNotBlank() },
                    reason = refund?.reason?.takeIf { it.isNotBlank() } ?: o.refundReason.takeIf { it.isNotBlank() },
                    amountNote = "退款将原路退回",
                )
            }
            is ApiResult.Error -> error = order.message
            else -> error = "加载失败，点击重试"
        }
    }
    AfterSalePage(title = "退款详情", pagePath = AppRoutes.refundAfterSaleDetail(orderNo), onBack = onBack, toast = "", onToastShown = {}) {
        AfterSaleDetailBody(detail, error) { reload++ }
    }
}

@Composable
internal fun AfterSaleDetailBody(detail: AfterSaleDetailUi?, error: String?, onRetry: () -> Unit) {
    when {
        error != null -> AfterSaleCentered { Text(error, color = TextGray, modifier = Modifier.clickable(onClick = onRetry)) }
        detail == null -> AfterSaleCentered { CircularProgressIndicator(color = Gold) }
        else -> Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(AppSpacing.medium),
            verticalArrangement = Arrangement.spacedBy(AppSpacing.medium),
        ) {
            Column(Modifier.fillMaxWidth().clip(AppShapes.card).background(CardBg).padding(AppSpacing.medium)) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(AppSpacing.small)) {
                    Text(detail.status, color = TextDark, fontWeight = FontWeight.Bold, style = AppTypography.sectionTitle)
                    Text(detail.badge, color = if (detail.completed) AppColors.success else Gold, style = AppTypography.hint)
                }
                Text(detail.description, color = TextGray, style = AppTypography.hint)
            }
            Column(Modifier.fillMaxWidth().clip(AppShapes.card).background(CardBg).padding(AppSpacing.medium),
                verticalArrangement = Arrangement.spacedBy(AppSpacing.small)) {
                detail.products.forEach { AfterSaleProductRow(it) }
                AfterSaleField("申请数量", detail.quantity.toString())
                detail.refund?.let { AfterSaleField("退款金额", "¥$it") }
                detail.integral?.let { AfterSaleField("返还贝币", it) }
                detail.weight?.let { AfterSaleField("返还金料", it) }
                detail.afterSaleNo?.let { AfterSaleField("售后单号", it) }
                AfterSaleField("订单号", detail.orderNo)
                detail.appliedAt?.let { AfterSaleField("申请时间", it) }
                detail.reason?.let { AfterSaleField("原因", it) }
                Text(detail.amountNote, color = TextGray, style = AppTypography.hint)
            }
        }
    }
}

@Composable
private fun AfterSaleField(label: String, value: String) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
        Text(label, color = TextGray, style = AppTypography.body)
        Text(value, color = TextDark, style = AppTypography.body)
    }
}

@Composable
internal fun AfterSaleCentered(content: @Composable () -> Unit) {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { content() }
}

@Composable
internal fun AfterSalePage(
    title: String,
    pagePath: String,
    onBack: () -> Unit,
    toast: String,
    onToastShown: () -> Unit,
    content: @Composable () -> Unit,
) {
    if (toast.isNotBlank()) LaunchedEffect(toast) { delay(2_000); onToastShown() }
    AppPageScaffold(title = title, pagePath = pagePath, onBack = onBack, containerColor = PageBg) { padding ->
        Box(Modifier.fillMaxSize().padding(padding)) {
            content()
            if (toast.isNotBlank()) {
                Box(
                    Modifier.align(Alignment.Center).clip(AppShapes.card).background(Color(0xCC000000))
                        .padding(horizontal = AppSpacing.large, vertical = AppSpacing.medium),
                ) { Text(toast, color = Color.White, style = AppTypography.body) }
            }
        }
    }
}
