/*
 * The item after-sale pages, read straight from OrderRepository: the application (pick the lines
 * and quantities of one order, a reason and a remark, then submitItemAfterSale) and the detail of
 * one after-sale record.
 */
package com.garderex.userapp.feature.aftersale

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.core.ui.theme.AppBorders
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppShapes
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography
import com.garderex.userapp.domain.model.ItemAfterSaleApplyLine
import com.garderex.userapp.domain.model.ItemAfterSalePreview
import com.garderex.userapp.domain.model.ItemAfterSalePreviewItem
import com.garderex.userapp.domain.repository.OrderRepository
import com.garderex.userapp.navigation.AppRoutes
import kotlinx.coroutines.launch

/**
 * ItemText is internal, so other files in this module can use it; it aliases the theme's primary
 * text colour and colours the section title below.
 */
internal val ItemText = AppColors.textPrimary

/**
 * Loads the preview of orderId and keeps a quantity per order line plus the reason and remark.
 * Only lines with a positive quantity are submitted, and onSubmitted is handed on to
 * submitItemAfterSale rather than called here.
 */
@Composable
fun ItemAfterSaleApplyScreen(
    orderId: Long,
    orderRepository: OrderRepository,
    onBack: () -> Unit,
    onSubmitted: (Long) -> Unit,
) {
    // Stays null until the first successful load. A later failed reload sets loadError but leaves
    // the old preview in place.
    val previewState = remember { mutableStateOf<ItemAfterSalePreview?>(null) }
    // Keyed by orderInfoId, and a missing key reads as 0. Because it is a snapshot state map,
    // writing one entry recomposes the cards that read it. Nothing clears it on reload, so chosen
    // quantities survive a retry.
    val quantities = remember { mutableStateMapOf<Long, Int>() }
    val reason = remember { mutableStateOf("") }
    val remark = remember { mutableStateOf("") }
    val submitting = remember { mutableStateOf(false) }
    // Holds the toast text, where the empty string means nothing to show. onToastShown resets it
    // after AfterSalePage has shown it.
    val error = remember { mutableStateOf("") }
    var loadError by remember { mutableStateOf<String?>(null) }
    // Changing this counter changes a key of the LaunchedEffect below, which cancels the running
    // load and starts a new one.
    var reload by remember { mutableStateOf(0) }
    val scope = rememberCoroutineScope()
    // Reruns for a new orderId or a bumped reload. loadError is cleared first, so the spinner
    // branch can appear while preview is still null.
    LaunchedEffect(orderId, reload) {
        loadError = null
        // Any result that is neither Success nor Error falls to else and gets the fixed retry
        // text.
        when (val result = orderRepository.getItemAfterSalePreview(orderId)) {
            is ApiResult.Success -> previewState.value = result.data
            is ApiResult.Error -> loadError = result.message
            else -> loadError = "加载失败，点击重试"
        }
    }
    AfterSalePage(
        title = "申请售后",
        pagePath = AppRoutes.itemAfterSaleApply(orderId),
        onBack = onBack,
        toast = error.value,
        onToastShown = { error.value = "" },
    ) {
        // Read into a local val so the else branch can smart-cast it to non-null.
        val preview = previewState.value
        // loadError is checked before preview. A failed reload therefore replaces an already
        // loaded list with the error text.
        when {
            loadError != null -> AfterSaleCentered {
                // The error text is the retry control, and tapping it bumps reload to restart the
                // effect.
                Text(loadError.orEmpty(), color = TextGray, modifier = Modifier.clickable { reload++ })
            }
            preview == null -> AfterSaleCentered { CircularProgressIndicator(color = AppColors.actionGold) }
            else -> LazyColumn(
                Modifier.fillMaxSize(),
                contentPadding = PaddingValues(AppSpacing.medium),
                verticalArrangement = Arrangement.spacedBy(AppSpacing.medium),
            ) {
                item {
                    Text("选择退货商品", color = ItemText, fontWeight = FontWeight.Bold, style = AppTypography.sectionTitle)
                }
                // Appears only when applying is blocked and the reason is non-blank. The cards
                // below still render, with their controls turned off through canApply.
                if (!preview.canApply && preview.cannotApplyReason.isNotBlank()) item {
                    Text(preview.cannotApplyReason, color = AppColors.price, style = AppTypography.hint)
                }
                // orderInfoId must be unique within preview.items, because LazyColumn rejects
                // duplicate keys. Stable keys also keep each card's identity when the list
                // changes.
                items(preview.items, key = { it.orderInfoId }) { item ->
                    ItemApplyProductCard(
                        orderNo = preview.orderNo,
                        item = item,
                        quantity = quantities[item.orderInfoId] ?: 0,
                        canApply = preview.canApply,
                        onQuantityChange = { quantities[item.orderInfoId] = it },
                    )
                }
                item {
                    Column(verticalArrangement = Arrangement.spacedBy(AppSpacing.small)) {
                        // take(100) truncates longer input, pasted text included, so the field
                        // never holds more than 100 chars; the remark field caps at 500 the same
                        // way.
                        OutlinedTextField(
                            value = reason.value, onValueChange = { reason.value = it.take(100) },
                            label = { Text("售后原因") }, singleLine = true,
                            modifier = Modifier.fillMaxWidth().testTag("item_after_sale_reason"),
                        )
                        OutlinedTextField(
                            value = remark.value, onValueChange = { remark.value = it.take(500) },
                            label = { Text("补充说明") }, modifier = Modifier.fillMaxWidth(),
                        )
                        Box(
                            Modifier.fillMaxWidth().clip(AppShapes.card).background(Color(0xFFFFF8E1))
                                .border(AppBorders.standard, Color(0xFFFFE58F), AppShapes.card).padding(AppSpacing.medium),
                        ) {
                            Text(
                                "售后审核及退货收货完成后，退款将退至账户余额；抵扣贝币和金料按本次商品数量返还，运费不退。",
                                color = AppColors.textGold, style = AppTypography.hint,
                            )
                        }
                    }
                }
                item {
                    // Rebuilt on each composition from the current map, in preview.items order.
                    // Example: items 11, 12 and 13 with quantities {11→2, 12→0} give one line,
                    // (11, 2), since 12 is dropped by takeIf and 13 has no entry.
                    val lines = preview.items.mapNotNull { item ->
                        quantities[item.orderInfoId]?.takeIf { it > 0 }?.let { ItemAfterSaleApplyLine(item.orderInfoId, it) }
                    }
                    // The checks run in order: no selected line first, then a blank reason. Each
                    // failure only sets error, which surfaces as the toast.
                    Button(
                        onClick = {
                            when {
                                lines.isEmpty() -> error.value = "请选择售后商品"
                                reason.value.isBlank() -> error.value = "请填写售后原因"
                                else -> scope.launch {
                                    // The states are passed as MutableState holders, not values,
                                    // so the called function can read and write them. The
                                    // coroutine runs in the composition's scope and is cancelled
                                    // when the screen leaves composition.
                                    submitItemAfterSale(orderRepository, orderId, lines, onSubmitted, submitting, reason, remark, error)
                                }
                            }
                        },
                        enabled = preview.canApply && !submitting.value,
                        colors = ButtonDefaults.buttonColors(containerColor = AppColors.actionGold),
                        modifier = Modifier.fillMaxWidth().testTag("item_after_sale_submit"),
                    ) { Text(if (submitting.value) "提交中…" else "提交申请", color = Color.White) }
                }
            }
        }
    }
}

/**
 * Holds no state of its own: the caller owns quantity and receives every change through
 * onQuantityChange.
 */
@Composable
internal fun ItemApplyProductCard(
    orderNo: String,
    item: ItemAfterSalePreviewItem,
    quantity: Int,
    canApply: Boolean,
    onQuantityChange: (Int) -> Unit,
) {
    Column(
        Modifier.fillMaxWidth().clip(AppShapes.card).background(AppColors.surface).padding(AppSpacing.medium),
        verticalArrangement = Arrangement.spacedBy(AppSpacing.small),
    ) {
        // The product row is given item.payQty as its quantity, while the line below shows
        // availableQty.
        AfterSaleProductRow(AfterSaleProductUi(item.productName, item.image, item.sku, item.payQty))
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            Text("可申请 ${item.availableQty} 件", color = TextGray, style = AppTypography.hint)
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(AppSpacing.small)) {
                // The order-level canApply and the per-line availability gate both buttons. Minus
                // also needs quantity > 0 and plus needs quantity < availableQty, so single steps
                // stay within 0..availableQty. Example: with availableQty 2, taps go 0→1→2, and
                // then plus turns off.
                val enabled = canApply && item.availableQty > 0
                QuantityButton("-", enabled && quantity > 0, "qty_minus_${item.orderInfoId}") { onQuantityChange(quantity - 1) }
                // The tag joins orderNo and orderInfoId, which tells apart lines with the same
                // orderInfoId on different orders.
                Text(quantity.toString(), color = TextDark, modifier = Modifier.testTag("qty_${orderNo}_${item.orderInfoId}"))
                QuantityButton("+", enabled && quantity < item.availableQty, "qty_plus_${item.orderInfoId}") { onQuantityChange(quantity + 1) }
            }
        }
    }
}

/**
 * A disabled button both greys its background and turns off clickable, so taps on it are ignored
 * rather than merely restyled.
 */
@Composable
private fun QuantityButton(label: String, enabled: Boolean, tag: String, onClick: () -> Unit) {
    Box(
        Modifier.size(28.dp).clip(AppShapes.card)
            .background(if (enabled) AppColors.actionGold else AppColors.divider)
            .clickable(enabled = enabled, onClick = onClick).testTag(tag),
        contentAlignment = Alignment.Center,
    ) { Text(label, color = Color.White) }
}

/**
 * Maps the repository record into AfterSaleDetailUi inside the effect. The body gets a null detail
 * while loading, plus the error text, and tapping retry bumps reload.
 */
@Composable
fun ItemAfterSaleDetailScreen(
    afterSaleId: Long,
    orderRepository: OrderRepository,
    onBack: () -> Unit,
) {
    var detail by remember { mutableStateOf<AfterSaleDetailUi?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var reload by remember { mutableStateOf(0) }
    LaunchedEffect(afterSaleId, reload) {
        error = null
        when (val result = orderRepository.getItemAfterSaleDetail(afterSaleId)) {
            is ApiResult.Success -> {
                val r = result.data
                // Only processStatus 3 counts as completed, and every other value is shown as in
                // progress. This one flag picks the badge, the texts, the refund and integral
                // source and the amount note.
                val completed = r.processStatus == 3
                // description falls back from rejectReason to closeReason to a fixed text. refund
                // is refundYuan when completed, even if blank, otherwise estimatedRefundYuan, and
                // blank becomes null. An integral of 0 or less becomes null. reason joins the
                // non-blank reason and remark, so "A" and "B" give "A；B", "A" and "" give "A", and
                // two blanks give null.
                detail = AfterSaleDetailUi(
                    status = r.statusText,
                    completed = completed,
                    badge = if (completed) "已完成" else "处理中",
                    description = r.rejectReason.ifBlank { r.closeReason }.ifBlank { if (completed) "售后已完成" else "商家审核中，请耐心等待" },
                    products = r.details.map { AfterSaleProductUi(it.productName, it.image, it.sku, it.qty) },
                    quantity = r.totalQty,
                    refund = (r.refundYuan.takeIf { completed } ?: r.estimatedRefundYuan).takeIf { it.isNotBlank() },
                    integral = (if (completed) r.refundIntegral else r.estimatedRefundIntegral).takeIf { it > 0 }?.toString(),
                    weight = r.returnWeight.takeIf { it.isNotBlank() },
                    afterSaleNo = r.afterSaleNo,
                    orderNo = r.orderNo,
                    appliedAt = r.createdAt.takeIf { it.isNotBlank() },
                    reason = listOf(r.reason, r.remark).filter { it.isNotBlank() }.joinToString("；").ifBlank { null },
                    amountNote = if (completed) "退款已退至账户余额" else "以上为预计金额，以审核结果为准",
                )
            }
            is ApiResult.Error -> error = result.message
            else -> error = "加载失败，点击重试"
        }
    }
    // This page has no toast, so the text is empty and onToastShown does nothing.
    AfterSalePage(title = "售后详情", pagePath = AppRoutes.itemAfterSaleDetail(afterSaleId), onBack = onBack, toast = "", onToastShown = {}) {
        AfterSaleDetailBody(detail, error) { reload++ }
    }
}
