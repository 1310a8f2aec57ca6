/*
 * Renders the final-payment page of a group-buy order from a GroupBuyFinalPaymentState and holds
 * no state of its own: every user action goes out through onEvent as a GroupBuyFinalPaymentEvent.
 * A scrolling LazyColumn shows order, product, address, express, payment-detail and payment-method
 * sections. A Column pinned to the bottom of the enclosing Box overlays the list with the
 * agreement toggle, the payable amount and the submit button. The payable total and the paying and
 * materialInsufficient flags arrive precomputed in the state; only the spec text, the spec price
 * and the total additional fee are worked out here.
 */
package com.garderex.userapp.feature.groupbuy

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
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
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppShapes
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography

@Composable
private fun GroupBuyFinalPaymentContent(
    state: GroupBuyFinalPaymentState,
    onEvent: (GroupBuyFinalPaymentEvent) -> Unit,
) {
    // While the order is null the function returns before emitting anything, so neither the list
    // nor the bottom bar appears; every section below can then read order without null checks.
    val order = state.order ?: return
    // The Box draws the list first and the bottom bar second, so the bar sits on top of the
    // scrolling content instead of taking space from it.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            // The large bottom padding keeps the last section clear of the overlaid bottom bar.
            contentPadding = PaddingValues(
                start = AppSpacing.pageHorizontal,
                top = AppSpacing.pageVertical,
                end = AppSpacing.pageHorizontal,
                bottom = 136.dp,
            ),
            verticalArrangement = Arrangement.spacedBy(AppSpacing.small),
        ) {
            item {
                GroupSection("订单信息") {
                    // A blank order id is shown as "--" so the row never looks empty.
                    GroupInfoRow("订单编号", order.orderId.ifBlank { "--" })
                    GroupInfoRow("下单时间", toGroupDateTime(order.addTimeMs))
                }
            }
            item {
                GroupSection("商品信息") {
                    Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Only the first image is used; with an empty image list the model is null
                        // and just the grey 92dp background shows.
                        AsyncImage(
                            model = order.images.firstOrNull(),
                            contentDescription = order.combinationName,
                            modifier = Modifier
                                .size(92.dp)
                                .clip(AppShapes.card)
                                .background(Color(0xFFF2F2F2)),
                            contentScale = ContentScale.Crop,
                        )
                        Spacer(Modifier.width(AppSpacing.small))
                        // The minimum height of 92dp matches the image size, so SpaceBetween
                        // spreads the name, spec and price over the full image height even when
                        // the text is short.
                        Column(
                            Modifier
                                .weight(1f)
                                .heightIn(min = 92.dp),
                            verticalArrangement = Arrangement.SpaceBetween,
                            horizontalAlignment = Alignment.Start,
                        ) {
                            Text(
                                order.combinationName,
                                color = groupText,
                                fontWeight = FontWeight.Bold,
                                style = AppTypography.sectionTitle,
                                maxLines = 2,
                                overflow = TextOverflow.Ellipsis,
                            )
                            // Each attribute becomes "key:value", joined by two spaces, so {颜色:金,
                            // 尺寸:M} gives "颜色:金  尺寸:M". With no attributes the text falls back to
                            // productAttrValue's suk, and to the default-spec label when that is
                            // blank or productAttrValue is null.
                            val attrText = order.productAttributes
                                .joinToString("  ") { "${it.key}:${it.value}" }
                                .ifBlank { order.productAttrValue?.suk.orEmpty().ifBlank { "默认规格" } }
                            Text(
                                attrText,
                                color = groupHint,
                                style = AppTypography.assistLabel,
                                maxLines = 2,
                                overflow = TextOverflow.Ellipsis,
                            )
                            // The spec price is weight × laborCost + additionalFee, and any field
                            // that does not parse counts as 0. For example, weight "3.5",
                            // laborCost "20" and fee "10" give 3.5 × 20 + 10 = 80.0, which
                            // toMoneyText then formats. A null productAttrValue yields an empty
                            // string.
                            val attrPrice = order.productAttrValue?.let { attrValue ->
                                val weight = attrValue.weight.toDoubleOrNull() ?: 0.0
                                val laborCost = attrValue.laborCost.toDoubleOrNull() ?: 0.0
                                val fee = attrValue.additionalFee.toDoubleOrNull() ?: 0.0
                                toMoneyText(weight * laborCost + fee)
                            }.orEmpty()
                            // An empty spec price, which happens when productAttrValue is null,
                            // falls back to the pink's totalWage.
                            Text(
                                "拼团价：¥${attrPrice.ifBlank { order.pink.totalWage }}",
                                color = groupRed,
                                fontWeight = FontWeight.Bold,
                                style = AppTypography.body,
                            )
                        }
                    }
                }
            }
            item {
                GroupSection("收货地址") {
                    val selectedAddress = state.selectedAddress
                    // The whole row emits OpenAddresses, so it opens the picker whether or not an
                    // address is already selected.
                    Row(
                        finalClick(Modifier.fillMaxWidth()) { onEvent(GroupBuyFinalPaymentEvent.OpenAddresses) },
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Column(Modifier.weight(1f)) {
                            if (selectedAddress == null) {
                                Text("请选择收货地址", color = groupHint, style = AppTypography.body)
                            } else {
                                Text(
                                    "${selectedAddress.recipient}  ${selectedAddress.phone}",
                                    color = groupText,
                                    fontWeight = FontWeight.Medium,
                                    style = AppTypography.body,
                                )
                                Spacer(Modifier.height(AppSpacing.tiny))
                                Text(
                                    selectedAddress.region + selectedAddress.detail,
                                    color = groupHint,
                                    style = AppTypography.hint,
                                    maxLines = 2,
                                )
                            }
                        }
                        Text("›", color = groupHint, style = AppTypography.largeSymbol)
                    }
                }
            }
            item {
                GroupSection("快递方式") {
                    // The whole row emits OpenExpress, and its label switches to the hint colour
                    // until an express option is chosen.
                    Row(
                        finalClick(Modifier.fillMaxWidth()) { onEvent(GroupBuyFinalPaymentEvent.OpenExpress) },
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        val selectedExpress = state.selectedExpress
                        Text(
                            selectedExpress?.label ?: "请选择快递方式",
                            color = if (selectedExpress == null) groupHint else groupText,
                            style = AppTypography.body,
                        )
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // The fee appears only once an express option is selected, while the
                            // arrow is always shown.
                            if (selectedExpress != null) {
                                Text("¥${selectedExpress.feeYuan}", color = groupRed, style = AppTypography.body)
                            }
                            Spacer(Modifier.width(AppSpacing.compact))
                            Text("›", color = groupHint, style = AppTypography.largeSymbol)
                        }
                    }
                }
            }
            item {
                GroupSection("商品支付明细") {
                    GroupInfoRow("克重", "${order.pink.defaultWeight}g")
                    GroupInfoRow("数量", "×${order.purchaseQuantity}")
                    // This is the only clickable row in the breakdown; tapping it emits
                    // ShowWeights to reveal the per-item weights.
                    GroupInfoRow(
                        "实际总克重（点击查看明细）",
                        "${order.pink.actualWeight}g",
                        valueColor = groupGoldDark,
                        onClick = { onEvent(GroupBuyFinalPaymentEvent.ShowWeights) },
                    )
                    GroupInfoRow("工费/g", "${order.pink.wage}元/g")
                    GroupInfoRow("工费", "${order.pink.totalWage}元")
                    // The postage row is added only after an express option is selected, so the
                    // row count of this section changes with that choice.
                    state.selectedExpress?.let { express ->
                        GroupInfoRow("邮费", "${express.feeYuan}元")
                    }
                    // The fee rows appear only when additionalFee parses to a positive number. The
                    // total multiplies the per-item fee by purchaseQuantity, so "5" with a
                    // quantity of 3 shows 15.
                    if ((order.additionalFee.toDoubleOrNull() ?: 0.0) > 0.0) {
                        GroupInfoRow("附加费", "${order.additionalFee}元")
                        GroupInfoRow(
                            "总附加费",
                            "${toMoneyText((order.additionalFee.toDoubleOrNull() ?: 0.0) * order.purchaseQuantity)}元",
                        )
                    }
                    // The total is taken from state.payableYuan and is not summed from the rows
                    // above, so it matches them only as far as the state derives it from the same
                    // values.
                    GroupInfoRow("合计", "${state.payableYuan}元", valueColor = groupRed)
                }
            }
            item {
                GroupSection("支付方式") {
                    // The section also receives the order, so the payment options can depend on
                    // order data as well as on the state.
                    paymentMethodSection(state, onEvent, order)
                }
            }
        }

        // The bar is aligned to the bottom and given the surface background, so list content
        // scrolls behind it without showing through. navigationBarsPadding lifts it above the
        // system navigation bar. If this bar grows taller, the 136dp bottom padding of the list
        // must grow too, or the last section will stay hidden under it.
        Column(
            Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .background(AppColors.surface)
                .navigationBarsPadding()
                .padding(horizontal = AppSpacing.medium, vertical = AppSpacing.small),
        ) {
            // The checkbox toggle and the agreement link emit separate events, so tapping the
            // label text can open the agreement without changing the checked state.
            GroupAgreementRow(
                checked = state.agreementChecked,
                label = "云加工协议",
                onToggle = { onEvent(GroupBuyFinalPaymentEvent.ToggleAgreement) },
                onOpenAgreement = { onEvent(GroupBuyFinalPaymentEvent.OpenAgreement) },
            )
            Spacer(Modifier.height(AppSpacing.small))
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                Row(Modifier.weight(1f), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Bottom) {
                    Text("应付：", color = groupText, style = AppTypography.body)
                    Text("¥${state.payableYuan}", color = groupRed, fontWeight = FontWeight.Bold, style = AppTypography.pageTitle)
                }
                // When materialInsufficient is set, the label changes to the material top-up
                // action. Both labels call submitClick with the full state and onEvent. The button
                // is disabled while paying, so it cannot be tapped again until the state clears
                // that flag.
                GroupSubmitButton(
                    text = if (state.materialInsufficient) "去补料" else "确认支付",
                    loading = state.paying,
                    enabled = !state.paying,
                    modifier = Modifier.width(142.dp),
                    onClick = { submitClick(onEvent, state) },
                )
            }
        }
    }
}
