/*
 * Renders the checkout step of a group-buy order from a GroupBuyV1State. User actions are turned
 * into GroupBuyV1Event values passed to send, while the final pay action goes through the separate
 * onPay callback. The layout branches on state.pending: a blank value shows the agreement section,
 * and a non-blank value shows the query and reset buttons and relabels the submit button. Fee and
 * total come from state.price and read "-" until it is set. While state.busy is true, the stepper,
 * agreement row, query buttons and submit button are disabled.
 */
package com.garderex.userapp.feature.groupbuy

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.garderex.userapp.core.ui.AppAgreementRow
import com.garderex.userapp.core.ui.AppAgreementText
import com.garderex.userapp.core.ui.AppSubmitButton
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography

// Payment checkout screen: the order card, the amounts, either the agreement section or the
// pending payment-result section, and the submit button.
@Composable
private fun GroupBuyPaymentCheckout(
    state: GroupBuyV1State,
    send: (GroupBuyV1Event) -> Unit,
    onPay: () -> Unit,
) {
    // With no order the composable returns before emitting anything, so the screen stays empty
    // instead of showing partial fields.
    val order = state.order ?: return
    Column(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = AppSpacing.pageHorizontal, vertical = AppSpacing.pageVertical),
        verticalArrangement = Arrangement.spacedBy(AppSpacing.small),
    ) {
        GroupBuyCheckoutCard {
            Row(
                horizontalArrangement = Arrangement.spacedBy(AppSpacing.medium),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                GroupBuyImage(order.image, Modifier.size(62.dp))
                Column(Modifier.weight(1f)) {
                    Text(order.productName, color = AppColors.textPrimary, style = AppTypography.sectionTitle)
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(AppSpacing.small),
                        verticalAlignment = Alignment.CenterVertically,
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 37.dp),
                    ) {
                        // The weight text takes the spare width and pushes the quantity control to
                        // the row's end. When it is hidden, nothing takes that width and the
                        // control sits at the start.
                        if (!order.normalProduct) Text("${order.weight}g", Modifier.weight(1f), style = AppTypography.body)
                        // Quantity is editable only while the order allows DEPOSIT_PAY. Each
                        // stepper change is sent as ChangeQuantity, and state.quantityLimit is
                        // handed to the stepper.
                        if (order.can("DEPOSIT_PAY")) {
                            GroupBuyCheckoutStepper(order.quantity, state.quantityLimit, !state.busy) {
                                send(GroupBuyV1Event.ChangeQuantity(it))
                            }
                        } else {
                            Text("× ${order.quantity}件", style = AppTypography.hint)
                        }
                    }
                    GroupBuyOrderNumber(order.no, Modifier.padding(top = AppSpacing.tiny))
                }
            }
        }
        // When isZeroFinal(order) holds, no payment-method choice is shown, and the submit button
        // uses its settlement label.
        if (!isZeroFinal(order)) GroupBuyPaymentMethods(state, send, true)
        GroupBuyCheckoutCard(spacing = 7.5.dp, padding = AppSpacing.none) {
            // Only status DEPOSIT_PENDING shows order.deposit; every other status shows
            // order.finalDue.
            val deposit = order.status == "DEPOSIT_PENDING"
            GroupBuyCheckoutAmount(if (deposit) "定金" else "尾款货款", "￥${if (deposit) order.deposit else order.finalDue}")
            GroupBuyCheckoutAmount("手续费", "￥${state.price?.fee ?: "-"}")
            GroupBuyCheckoutAmount("合计", "￥${state.price?.total ?: "-"}", true)
        }
        // This card and the pending-result card below test opposite sides of
        // state.pending.isBlank(), so exactly one of them is shown.
        if (state.pending.isBlank()) GroupBuyCheckoutCard(spacing = AppSpacing.medium) {
            AppAgreementRow(
                checked = state.transactionAccepted,
                onCheckedChange = { send(GroupBuyV1Event.ToggleAgreement) },
                texts = buildList {
                    add(AppAgreementText("我已阅读并同意"))
                    // The business agreement link appears only for non-normal products and falls
                    // back to a default title when state.agreementTitle is blank. Each link sends
                    // OpenAgreement with its own type key.
                    if (!order.normalProduct) add(AppAgreementText("《${state.agreementTitle.ifBlank { "交易协议" }}》", { send(GroupBuyV1Event.OpenAgreement("BUSINESS")) }))
                    add(AppAgreementText("《反诈安全协议》", { send(GroupBuyV1Event.OpenAgreement("ANTI_FRAUD")) }))
                },
                enabled = !state.busy,
            )
            // The signature status line appears only once state.agreementId is non-null.
            if (state.agreementId != null) Text(if (state.agreementSigned) "协议已签署" else "请先签署交易协议", color = AppColors.textGold, style = AppTypography.hint)
            if (state.agreementError.isNotBlank()) Text(state.agreementError, color = AppColors.error, style = AppTypography.hint)
        }
        if (state.pending.isNotBlank()) GroupBuyCheckoutCard {
            Text("支付结果待确认", style = AppTypography.body)
            Row(horizontalArrangement = Arrangement.spacedBy(AppSpacing.small)) {
                TextButton(enabled = !state.busy, onClick = { send(GroupBuyV1Event.Query()) }) { Text("主动查询") }
                // Both buttons send Query; this one passes true, while the plain query uses the
                // default argument.
                TextButton(enabled = !state.busy, onClick = { send(GroupBuyV1Event.Query(true)) }) { Text("重置申请") }
            }
        }
        // The button is enabled only when not busy and either a payment is pending or state.price
        // is loaded, so a fresh order cannot be submitted before its total is known.
        AppSubmitButton(
            text = when {
                // The label branches are checked in order: busy with a pending payment still reads
                // as processing, and a pending payment outranks the zero-final label.
                state.busy -> "处理中..."
                state.pending.isNotBlank() -> "继续支付"
                isZeroFinal(order) -> "确认尾款结清"
                else -> "确认支付"
            },
            enabled = !state.busy && (state.pending.isNotBlank() || state.price != null),
            onClick = onPay,
            modifier = Modifier.padding(top = AppSpacing.large),
        )
        Spacer(Modifier.height(AppSpacing.medium))
    }
}
