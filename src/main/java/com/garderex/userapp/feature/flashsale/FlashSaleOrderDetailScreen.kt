/*
 * Renders the detail page for one flash-sale order from a single FlashSaleOrder, with no state of
 * its own beyond the clipboard handle. A scrolling list stacks white cards: a status and address
 * header, the product rows, order information with copyable numbers, a cost breakdown and an
 * optional remark. A full-width customer-service bar is drawn on top of the list at the bottom of
 * the screen. The private helpers share one set of colours and the card shape, so every card looks
 * the same. Copy actions report back only through onMessage, and the bar only through
 * onCustomerService.
 */
package com.garderex.userapp.feature.flashsale

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import coil3.compose.AsyncImage

import com.garderex.userapp.core.ui.theme.AppBorders
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppShapes
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography
import com.garderex.userapp.domain.model.FlashSaleOrder
import com.garderex.userapp.domain.model.FlashSaleOrderDetail
import com.garderex.userapp.feature.home.formatWeight
import com.garderex.userapp.feature.order.ShipmentTrackingButton

import org.jetbrains.compose.resources.painterResource

import userapp.shared.generated.resources.Res
import userapp.shared.generated.resources.flash_sale_completed
import userapp.shared.generated.resources.flash_sale_location
import userapp.shared.generated.resources.flash_sale_pending_ship

private val DetailPageBg = Color(0xFFF9F7F0)
private val DetailCardBg = Color.White
private val DetailGold = Color(0xFFF8C008)
private val DetailText = AppColors.textBody
private val DetailTextGray = AppColors.textSecondary
private val DetailPriceRed = Color(0xFFFD5F3C)
private val DetailDivider = Color(0xFFF1F3F8)
private val DetailCardShape = AppShapes.card

@Composable
fun FlashSaleOrderDetailContent(
    order: FlashSaleOrder,
    onCustomerService: () -> Unit,
    onMessage: (String) -> Unit = {},
) {
    // Read once here, outside the list, so the copy handlers for the order number and the tracking
    // number both use the same clipboard manager.
    val clipboard = LocalClipboardManager.current
    // Orders without detail lines are shown as a single product row built from the order itself
    val productRows = remember(order) {
        // ifEmpty returns the server's detail list unchanged when it has entries. Because remember
        // is keyed on order, the fallback row is rebuilt only when an order that is not equal to
        // the last one arrives.
        order.details.ifEmpty {
            listOf(
                FlashSaleOrderDetail(
                    order.storeName,
                    order.image,
                    order.weight,
                    order.payFee,
                    order.totalAdditionalAmount,
                    1,
                    order.weight,
                )
            )
        }
    }

    Box(modifier = Modifier.fillMaxSize().background(DetailPageBg)) {
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(AppSpacing.small, AppSpacing.small, AppSpacing.small, 82.dp),
            verticalArrangement = Arrangement.spacedBy(AppSpacing.small),
        ) {
            // Fixed keys let the list tell the cards apart, which matters because the remark card
            // appears or disappears depending on the order.
            item(key = "status") { FlashSaleOrderStatus(order = order) }
            item(key = "products") { FlashSaleProductSection(products = productRows) }
            item(key = "order_info") {
                FlashSaleDetailSection(title = "订单信息") {
                    // Passing content instead of value replaces the plain value text with a custom
                    // row, here the number plus a copy action.
                    DetailInfoRow(label = "订单号:", content = {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(text = order.orderId, color = DetailText, style = AppTypography.body, maxLines = 1, overflow = TextOverflow.Ellipsis)
                            Text(
                                text = "复制",
                                modifier = Modifier.padding(start = AppSpacing.tiny).clickable {
                                    // The full order number is copied even though the text beside
                                    // it is cut to one line with an ellipsis.
                                    clipboard.setText(AnnotatedString(order.orderId))
                                    onMessage("订单号已复制")
                                },
                                color = DetailGold,
                                style = AppTypography.body,
                            )
                        }
                    })
                    DetailInfoRow("下单时间:", order.createTime)
                    // Pay time is optional: a blank value drops the whole row instead of showing
                    // an empty label.
                    if (order.payTime.isNotBlank()) DetailInfoRow("支付时间:", order.payTime)
                    if (order.deliveryId.isNotBlank()) {
                        // The tracking button and the tracking-number row appear only when a
                        // delivery number exists. The button gets the literal "SECKILL", the
                        // numeric order id as a string, and that delivery number.
                        ShipmentTrackingButton("SECKILL", order.id.toString(), order.deliveryId)
                        DetailInfoRow(label = "快递单号:", content = {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Text(text = order.deliveryId, color = DetailText, style = AppTypography.body)
                                Text(
                                    text = "复制",
                                    modifier = Modifier.padding(start = AppSpacing.tiny).clickable {
                                        clipboard.setText(AnnotatedString(order.deliveryId))
                                        onMessage("快递单号已复制")
                                    },
                                    color = DetailGold,
                                    style = AppTypography.body,
                                )
                            }
                        })
                    }
                }
            }
            item(key = "cost") {
                FlashSaleDetailSection(title = "费用明细") {
                    DetailCostRow("商品金额:", order.totalPrice)
                    // Labour and shipping rows show only for amounts above zero. The goods amount
                    // and the amount paid are always shown, even when they are zero.
                    if (order.totalAdditionalAmount > 0.0) DetailCostRow("工费:", order.totalAdditionalAmount)
                    if (order.freightPrice > 0.0) DetailCostRow("快递费:", order.freightPrice)
                    HorizontalDivider(modifier = Modifier.padding(top = AppSpacing.small), thickness = AppBorders.divider, color = DetailDivider)
                    DetailCostRow("实付金额:", order.payFee, total = true)
                }
            }
            // This condition runs while the list content is built, so an order with a blank mark
            // gets no remark item at all, not an empty card.
            if (order.mark.isNotBlank()) {
                item(key = "remark") {
                    FlashSaleDetailSection("备注信息") {
                        Text(text = order.mark, color = DetailText, style = AppTypography.body, modifier = Modifier.padding(top = AppSpacing.small))
                    }
                }
            }
        }

        // This is a sibling of the list inside the root Box, so it is drawn over the list and
        // pinned to the bottom. The background comes before navigationBarsPadding, so the white
        // fill also covers the system navigation-bar area.
        Box(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .background(DetailCardBg)
                .navigationBarsPadding()
                .padding(horizontal = AppSpacing.large, vertical = AppSpacing.medium),
        ) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 46.dp)
                    .clip(AppShapes.card)
                    .background(DetailGold)
                    .clickable(onClick = onCustomerService),
                contentAlignment = Alignment.Center,
            ) {
                Text(text = "联系客服", color = DetailText, style = AppTypography.sectionTitle, fontWeight = FontWeight.Bold)
            }
        }
    }
}

/**
 * Only status 1 counts as awaiting shipment, and it picks the pending icon and text. Any other
 * value, for example 2 or 0, falls to the completed icon and text.
 */
@Composable
private fun FlashSaleOrderStatus(order: FlashSaleOrder) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(DetailCardShape)
            .background(DetailCardBg)
            .padding(AppSpacing.small),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Image(
                painter = painterResource(if (order.status == 1) Res.drawable.flash_sale_pending_ship else Res.drawable.flash_sale_completed),
                contentDescription = null,
                modifier = Modifier.size(20.dp),
            )
            // A non-blank statusStr from the order replaces the built-in label. The descriptive
            // sentence after it still depends only on status, so the two can disagree if statusStr
            // says something else.
            val statusText = order.statusStr.ifBlank { if (order.status == 1) "待发货" else "已完成" }
            Text(
                text = statusText,
                color = DetailGold,
                fontWeight = FontWeight.Bold,
                style = AppTypography.body,
                modifier = Modifier.padding(horizontal = AppSpacing.tiny),
            )
            Text(
                text = if (order.status == 1) "商品正在准备发货中" else "订单已完成",
                color = DetailText,
                style = AppTypography.body,
            )
        }
        Spacer(modifier = Modifier.height(AppSpacing.small))
        Row(verticalAlignment = Alignment.Top) {
            Image(
                painter = painterResource(Res.drawable.flash_sale_location),
                contentDescription = null,
                modifier = Modifier.size(20.dp),
            )
            Column(modifier = Modifier.weight(1f).padding(start = AppSpacing.tiny)) {
                // A blank address is replaced by a placeholder, so the location line never shows
                // up empty.
                Text(text = order.userAddress.ifBlank { "暂无收货地址" }, color = DetailText, style = AppTypography.body)
                // The name-and-phone line is left out only when both are blank. The gap between
                // them is added only when both are present, so a single value has no stray space
                // before it.
                if (order.realName.isNotBlank() || order.userPhone.isNotBlank()) {
                    Row(modifier = Modifier.padding(top = AppSpacing.micro), verticalAlignment = Alignment.Top) {
                        Text(text = order.realName, color = DetailTextGray, style = AppTypography.body)
                        if (order.realName.isNotBlank() && order.userPhone.isNotBlank()) Spacer(modifier = Modifier.width(AppSpacing.small))
                        Text(text = order.userPhone, color = DetailTextGray, style = AppTypography.body)
                    }
                }
            }
        }
    }
}

/**
 * Draws every detail line inside one shared card, one row per entry. Each row has an 80.dp cropped
 * image, the name and unit price on the first line, and the spec lines plus the quantity below.
 */
@Composable
private fun FlashSaleProductSection(products: List<FlashSaleOrderDetail>) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(DetailCardShape)
            .background(DetailCardBg)
            .padding(AppSpacing.small),
        verticalArrangement = Arrangement.spacedBy(AppSpacing.small),
    ) {
        products.forEach { product ->
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                AsyncImage(
                    model = product.image.ifBlank { null },
                    contentDescription = product.productName,
                    contentScale = ContentScale.Crop,
                    modifier = Modifier.size(80.dp).clip(DetailCardShape),
                )
                Spacer(modifier = Modifier.width(AppSpacing.small))
                Column(modifier = Modifier.weight(1f)) {
                    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                        Text(
                            text = product.productName.ifBlank { product.storeName },
                            color = DetailText,
                            fontWeight = FontWeight.Bold,
                            style = AppTypography.body,
                            maxLines = 2,
                            overflow = TextOverflow.Ellipsis,
                            modifier = Modifier.weight(1f),
                        )
                        Spacer(modifier = Modifier.width(AppSpacing.small))
                        Text(text = "¥${formatMoney(product.price)}", color = DetailText, fontWeight = FontWeight.Bold, style = AppTypography.body)
                    }
                    Spacer(modifier = Modifier.height(AppSpacing.tiny))
                    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                        Column(modifier = Modifier.weight(1f)) {
                            // parseFlashSaleSku turns the raw sku into label and value pairs, and
                            // each pair is shown on its own "label: value" line. An empty result
                            // falls back to a single weight line.
                            val skuParts = parseFlashSaleSku(product.sku)
                            if (skuParts.isEmpty()) {
                                Text(text = "重量: ${formatWeight(product.weight)}", color = DetailTextGray, style = AppTypography.hint)
                            } else {
                                skuParts.forEach { (label, value) -> Text(text = "$label: $value", color = DetailTextGray, style = AppTypography.hint) }
                            }
                        }
                        Text(text = "x${product.cartNum}", color = DetailTextGray, style = AppTypography.hint)
                    }
                }
            }
        }
    }
}

/**
 * Wraps a bold title and any caller-supplied children in the shared white card. The content lambda
 * runs in ColumnScope, so the children stack vertically under the title.
 */
@Composable
private fun FlashSaleDetailSection(title: String, content: @Composable ColumnScope.() -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(DetailCardShape)
            .background(DetailCardBg)
            .padding(AppSpacing.small),
    ) {
        Text(text = title, color = DetailText, fontWeight = FontWeight.Bold, style = AppTypography.sectionTitle)
        content()
    }
}

/**
 * When content is non-null it takes the place of the value text entirely, and value is ignored.
 * Without content, value defaults to empty, which still draws the label with a blank right side.
 */
@Composable
private fun DetailInfoRow(label: String, value: String = "", content: (@Composable () -> Unit)? = null) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(top = AppSpacing.small),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(text = label, color = DetailTextGray, style = AppTypography.body)
        if (content != null) content() else Text(text = value, color = DetailText, style = AppTypography.body)
    }
}

/**
 * Shows a label on the left and a yuan amount on the right. Setting total switches the amount to
 * the red colour and the larger inline-amount style, which the paid-amount row uses to stand out
 * from the itemised costs above the divider.
 */
@Composable
private fun DetailCostRow(label: String, value: Double, total: Boolean = false) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(top = AppSpacing.small),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(text = label, color = DetailText, style = AppTypography.body)
        Text(
            text = "¥${formatMoney(value)}",
            color = if (total) DetailPriceRed else DetailText,
            fontWeight = FontWeight.Bold,
            style = if (total) AppTypography.inlineAmount else AppTypography.body,
            lineHeight = AppTypography.proportionalLineHeight,
        )
    }
}
