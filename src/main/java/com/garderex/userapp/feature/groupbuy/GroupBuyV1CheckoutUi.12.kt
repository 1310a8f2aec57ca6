/*
 * Renders the bottom action bar for the group-buy pages from a GroupBuyV1State. It draws nothing
 * for list pages, for a checkout whose order is not awaiting shipping payment, and for an order
 * page with no permitted action. Activity and order pages get a row of equal-width buttons;
 * checkout and fulfillment get a primary/secondary submit block. Buttons call onJoin or onPay or
 * send GroupBuyV1Event values through send, and every button is disabled while state.busy is true.
 */
package com.garderex.userapp.feature.groupbuy

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.garderex.userapp.core.ui.AppSubmitAction
import com.garderex.userapp.core.ui.AppSubmitActions
import com.garderex.userapp.core.ui.AppSubmitLayout
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography

// Bottom action bar of the group-buy screens; which buttons it shows depends on the
// current page and on the actions the order allows.
@Composable
fun GroupBuyActions(state: GroupBuyV1State, send: (GroupBuyV1Event) -> Unit, onJoin: () -> Unit, onPay: () -> Unit) {
    // The activity and order list pages never show a bar.
    if (state.page in listOf("activities", "orders")) return
    val order = state.order

    // A null order also hides the checkout bar, because null never equals the status string.
    if (state.page == "checkout" && order?.status != "SHIPPING_PAYMENT_PENDING") return
    // order::can filters order.actions; when none pass, the bar is skipped rather than drawn as an
    // empty strip.
    if (state.page == "order" && (order == null || order.actions.none(order::can))) return
    if (state.page in listOf("activity", "order")) {
        Column(
            Modifier.fillMaxWidth()
                .background(AppColors.surface)
                .navigationBarsPadding()
                .padding(horizontal = AppSpacing.medium, vertical = 9.dp),
            Arrangement.Top,
            Alignment.Start,
        ) {
            // Every button gets weight 1f, so whichever buttons are visible split the width
            // equally.
            Row(Modifier.fillMaxWidth(), Arrangement.spacedBy(AppSpacing.medium), Alignment.Top) {
                if (state.page == "activity") {
                    state.activity?.let { activity ->
                        val join = groupBuyActivityStatus(activity, rememberGroupBuyNow(state.serverOffsetMillis))
                        // The label is chosen in priority order: busy text, then the exited
                        // notice, then any status other than 报名中 shown as-is, and otherwise the
                        // join prompt.
                        val label = if (state.busy) "处理中..." else when {
                            activity.hasExited -> "已退团，不可再次参与"
                            join != "报名中" -> join
                            else -> "立即参团"
                        }
                        // The button appears only when both eligibility flags are true. It is
                        // enabled only when not busy, canJoin is true and the status is exactly
                        // 报名中.
                        if (activity.registrationEligible && activity.purchaseEligible) {
                            GroupBuySubmitButton(
                                label,
                                Modifier.weight(1f),
                                !state.busy && activity.canJoin && join == "报名中",
                                onClick = onJoin,
                            )
                        }
                    }
                } else order?.let { order ->
                    if (order.can("EXIT")) {
                        GroupBuySubmitButton("退出团购", Modifier.weight(1f), !state.busy, secondary = true) {
                            send(GroupBuyV1Event.Confirm("EXIT"))
                        }
                    }
                    if (order.can("SELECT_FULFILLMENT")) {
                        // The label uses the change wording when SHIPPING_PAY is also allowed, and
                        // the select wording otherwise.
                        val label = if (order.can("SHIPPING_PAY")) "更改履约方式" else "选择履约方式"
                        GroupBuySubmitButton(label, Modifier.weight(1f), !state.busy) {
                            send(GroupBuyV1Event.Fulfillment)
                        }
                    }
                    if (order.can("DEPOSIT_PAY") || order.can("FINAL_PAYMENT_PAY") || order.can("SHIPPING_PAY")) {
                        // The label follows order.status, not which pay action matched; any status
                        // other than the two named ones gets the final-payment label.
                        val label = when (order.status) {
                            "DEPOSIT_PENDING" -> "支付定金"
                            "SHIPPING_PAYMENT_PENDING" -> "支付快递费"
                            else -> "支付尾款"
                        }
                        GroupBuySubmitButton(label, Modifier.weight(1f), !state.busy) {
                            send(GroupBuyV1Event.Checkout)
                        }
                    }
                    if (order.can("RECEIVE")) {
                        GroupBuySubmitButton("确认收货", Modifier.weight(1f), !state.busy) {
                            send(GroupBuyV1Event.Confirm("RECEIVE"))
                        }
                    }
                }
            }
        }
        // Returning here keeps activity and order pages from also rendering the column below.
        return
    }
    Column(
        Modifier.fillMaxWidth()
            .background(AppColors.surface).navigationBarsPadding()
            .padding(horizontal = AppSpacing.medium, vertical = AppSpacing.small), Arrangement.Top, Alignment.Start,
    ) {
        // Any page that is neither checkout nor fulfillment leaves this column empty.
        if (state.page == "checkout") {
            Text(
                "合计 ￥${state.price?.total ?: "-"}", color = AppColors.price,
                style = AppTypography.inlineAmount,
            )
            Spacer(Modifier.height(AppSpacing.small))
            // The back action appears only when the order still allows SELECT_FULFILLMENT and
            // nothing is pending, and it sends EditFulfillment.
            AppSubmitActions(
                AppSubmitAction(
                    if (state.busy) "处理中..." else if (state.pending.isNotBlank()) "继续支付" else "确认支付快递费",
                    onPay,
                    !state.busy && (state.pending.isNotBlank() || (state.price != null && state.methods.isNotEmpty())),
                ),
                secondary = order
                    ?.takeIf { it.can("SELECT_FULFILLMENT") && state.pending.isBlank() }
                    ?.let { AppSubmitAction("上一步", { send(GroupBuyV1Event.EditFulfillment) }, !state.busy) },
                layout = AppSubmitLayout.PrimaryEmphasis,
            )
        } else if (state.page == "fulfillment") {
            // Step 1 always shows the next-step label. Later steps label by delivery code: 1 for
            // delivery, 2 for pickup, and any other value for storage.
            val label = if (state.busy) "处理中..." else if (state.fulfillmentStep == 1) "下一步" else when (state.selection.delivery) {
                1 -> "确认配送"
                2 -> "确认自提"
                else -> "确认存料"
            }
            // The Boolean takeIf turns step 1 into null, so the previous-step button only appears
            // from step 2 onward.
            AppSubmitActions(
                AppSubmitAction(label, { send(GroupBuyV1Event.NextStep) }, !state.busy),
                secondary = (state.fulfillmentStep > 1)
                    .takeIf { it }
                    ?.let { AppSubmitAction("上一步", { send(GroupBuyV1Event.PreviousStep) }, !state.busy) },
                layout = AppSubmitLayout.PrimaryEmphasis,
            )
        }
    }
}
