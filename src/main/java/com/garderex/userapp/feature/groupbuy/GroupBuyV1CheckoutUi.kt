/*
 * Renders the group-buy checkout screens in Compose from a GroupBuyV1State and reports every user
 * action only through the send callback as a GroupBuyV1Event. GroupBuyCheckout picks a screen by
 * order status. It shows either the shipping-payment screen with its fee breakdown, or
 * GroupBuyPaymentCheckout, which requires a saved address before it shows bank binding or the
 * method list. Both screens open with GroupBuyProgress and close with the same pending-payment
 * card, whose buttons stay disabled while state.busy is true.
 */
package com.garderex.userapp.feature.groupbuy

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garderex.userapp.core.ui.theme.AppBorders
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography

// Checkout page: progress header, product card, payment methods, fee breakdown
// and the pending-payment notice with its query buttons.
@Composable
fun GroupBuyCheckout(
    state: GroupBuyV1State,
    send: (GroupBuyV1Event) -> Unit,
    onPay: () -> Unit
) {
    // With no order loaded nothing is drawn at all, not even the progress header.
    val order = state.order ?: return
    // Orders that are not waiting for the shipping payment use the payment checkout.
    if (order.status != "SHIPPING_PAYMENT_PENDING") {
        GroupBuyPaymentCheckout(state, send, onPay)
        // Without this return the shipping layout below would also be emitted under the payment
        // checkout.
        return
    }
    Column(verticalArrangement = Arrangement.Top) {
        // Step 3 highlights the fourth label, 运输中.
        GroupBuyProgress(3, 1)
        GroupBuyFulfillmentCard { GroupBuyFulfillmentProduct(order) }
        GroupBuyPaymentMethods(state, send, true, true)
        GroupBuyFulfillmentCard("费用明细") {
            // Each amount falls back to "-" while state.price is null, so the rows read ￥- until
            // pricing arrives. The SVIP note is blank for other users.
            GroupBuyFulfillmentAmount("运费", "￥" + (state.price?.freight ?: "-"), note = (if (state.isSvip) "SVIP半价" else ""))
            GroupBuyFulfillmentAmount("手续费", "￥" + (state.price?.fee ?: "-"))
            HorizontalDivider(thickness = AppBorders.divider, color = AppColors.border)
            GroupBuyFulfillmentAmount("应付合计", "￥" + (state.price?.total ?: "-"), strong = true, red = true)
        }
        if (state.pending.isNotBlank()) {
            GroupBuyFulfillmentCard {
                Text("当前支付结果待确认，可继续拉起原支付或主动查询结果。", style = AppTypography.hint)
                Row(
                    horizontalArrangement = Arrangement.spacedBy(AppSpacing.small),
                    verticalAlignment = Alignment.Top
                ) {
                    // 继续支付 sends Query() with its default argument and 查询结果 sends Query(true).
                    // Both buttons are disabled while busy, so neither can be pressed during a
                    // running request.
                    TextButton(
                        onClick = { send(GroupBuyV1Event.Query()) },
                        modifier = Modifier.weight(1f),
                        enabled = !state.busy
                    ) { Text("继续支付") }
                    TextButton(
                        onClick = { send(GroupBuyV1Event.Query(true)) },
                        modifier = Modifier.weight(1f),
                        enabled = !state.busy
                    ) { Text("查询结果") }
                }
            }
        }
    }
}

@Composable
fun GroupBuyProgress(step: Int, total: Int) {
    // step is a zero-based index into these labels. A value outside 0..3 leaves every label muted.
    val labels = listOf("组团中", "待拼团", "待支付", "运输中")
    Column(modifier = Modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) { Row(
        modifier = Modifier.fillMaxWidth().background(AppColors.surface).padding(horizontal = 8.dp, vertical = AppSpacing.tight),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Every label gets weight 1f, so the four share the row width equally.
        labels.forEachIndexed { index, label ->
            Text(label, color = if (index == step) AppColors.textStrong else AppColors.textMuted, fontSize = 12.sp, fontWeight = if (index == step) FontWeight.Bold else FontWeight.Medium, maxLines = 1, overflow = TextOverflow.Visible, modifier = Modifier.weight(1f), textAlign = TextAlign.Center)
            // The dash is skipped after the last index, so four labels get three separators.
            if (index < labels.lastIndex) Text("—", color = AppColors.divider, fontSize = 10.sp, maxLines = 1, modifier = Modifier.padding(horizontal = AppSpacing.compact))
        }
    } }
}

@Composable
private fun GroupBuyPaymentCheckout(
    state: GroupBuyV1State,
    send: (GroupBuyV1Event) -> Unit,
    onPay: () -> Unit
) {
    Column(verticalArrangement = Arrangement.Top) {
        // Step 2 highlights 待支付.
        GroupBuyProgress(2, 1)
        GroupBuyFulfillmentCard {
            GroupBuyFulfillmentAmount(
                "待支付金额",
                "￥" + amountTail(state.price?.total ?: state.order?.estimatedTotal.orEmpty()),
                strong = true,
                red = true
            )
        }
        when {
            // Branch order matters: a blank address id wins over everything, so bank binding or
            // the method list only appears once an address is saved. The button sends
            // AddressSet(true).
            state.address.id.isBlank() -> GroupBuyFulfillmentEmpty(
                "待补充发货地址",
                "请先填写并保存发货地址，保存后可创建原支付。",
                true
            ) { send(GroupBuyV1Event.AddressSet(true)) }
            state.bank.methodAvailable -> GroupBuyBankBinding(state, send, onPay)
            else -> GroupBuyPaymentMethods(state, send, true, true)
        }
        // The pending card takes priority. Only when no payment is pending does the bank-card hint
        // appear, and its condition repeats the when's bank-binding branch.
        if (state.pending.isNotBlank()) {
            GroupBuyFulfillmentCard {
                Text("当前支付结果待确认，可继续拉起原支付或主动查询结果。", style = AppTypography.hint)
                Row(
                    horizontalArrangement = Arrangement.spacedBy(AppSpacing.small),
                    verticalAlignment = Alignment.Top
                ) {
                    TextButton(
                        onClick = { send(GroupBuyV1Event.Query()) },
                        modifier = Modifier.weight(1f),
                        enabled = !state.busy
                    ) { Text("继续支付") }
                    TextButton(
                        onClick = { send(GroupBuyV1Event.Query(true)) },
                        modifier = Modifier.weight(1f),
                        enabled = !state.busy
                    ) { Text("查询结果") }
                }
            }
        } else if (state.address.id.isNotBlank() && state.bank.methodAvailable) {
            GroupBuyFulfillmentCard {
                Text("当前不走微信/支付宝，统一使用绑定银行卡支付。", style = AppTypography.hint)
            }
        }
    }
}

@Composable
private fun GroupBuyPaymentMethods(
    state: GroupBuyV1State,
    send: (GroupBuyV1Event) -> Unit,
    enabled: Boolean,
    visible: Boolean
) {
    // An empty list from state falls back to two defaults keyed "wallet" and "bank", so methods is
    // never empty here.
    val methods = state.paymentMethods.ifEmpty { listOf("wallet" to "账户余额", "bank" to "富滇银行") }
    // The selection keeps state.method if it matches a key in methods, and otherwise takes the
    // first key. For example, method "x" with the default list selects "wallet".
    val selected = methods.firstOrNull { it.first == state.method }?.first ?: methods.firstOrNull()?.first ?: "wallet"
}
