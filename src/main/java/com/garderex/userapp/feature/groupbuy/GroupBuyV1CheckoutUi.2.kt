/*
 * Adapts group-buy checkout state to the shared payment section: the section renders generic
 * options, and a pick comes back as a Select event that copies the whole current selection with
 * only the method replaced.
 */
package com.garderex.userapp.feature.groupbuy

import androidx.compose.runtime.Composable
import com.garderex.userapp.domain.model.YikePaymentMethod
import com.garderex.userapp.feature.payment.CheckoutPaymentKind
import com.garderex.userapp.feature.payment.CheckoutPaymentMethod
import com.garderex.userapp.feature.payment.CheckoutPaymentSection
import com.garderex.userapp.feature.payment.CheckoutPaymentState

// Payment methods block of the group buy checkout: builds the payment options from the
// state and reports a selected method back through the send callback.
@Composable
private fun GroupBuyPaymentMethods(
    state: GroupBuyV1State,
    send: (GroupBuyV1Event) -> Unit,
    checkoutStyle: Boolean = false,
    fulfillmentStyle: Boolean = false,
) {
    // Options appear in this order: balance, then direct Alipay, then one entry per online
    // channel.
    val methods = buildList {
        // Balance and direct Alipay are added only when their id is in state.methods; online
        // channels instead stay listed but disabled.
        if ("BALANCE" in state.methods) add(CheckoutPaymentMethod("BALANCE", CheckoutPaymentKind.Balance, "余额支付"))
        if ("ALIPAY_DIRECT" in state.methods) add(CheckoutPaymentMethod("ALIPAY_DIRECT", CheckoutPaymentKind.Alipay, "支付宝直付"))
        state.onlineChannels.forEach { channel ->
            val wireMethod = channel.paymentMethod.wireValue
            // The wire value serves as both option id and enabled check, so selection ids match
            // state.methods.
            add(CheckoutPaymentMethod(
                id = wireMethod,
                kind = if (channel.paymentMethod == YikePaymentMethod.WECHAT) CheckoutPaymentKind.YikeWechat else CheckoutPaymentKind.YikeAlipay,
                title = channel.displayName,
                enabled = wireMethod in state.methods,
                note = when {
                    // Note priority: pending payment beats unavailability reason, which beats fee;
                    // a disabled channel with pending set still shows the pending text.
                    state.pending.isNotBlank() -> "支付结果待确认"
                    wireMethod !in state.methods -> groupBuyChannelStatus(channel.reasonCode)
                    state.onlineFeeRate != null -> "手续费 ${state.onlineFeeRate}%"
                    else -> ""
                },
            ))
        }
    }
    // The error shows only while methods are still loading, and actions are blocked when busy or a
    // payment is pending.
    CheckoutPaymentSection(
        state = CheckoutPaymentState(
            methods = methods,
            selectedMethodId = state.selection.method,
            balanceText = state.availableBalance ?: "--",
            paymentMethodsLoading = !state.paymentMethodsReady,
            errorText = if (state.paymentMethodsReady || state.error.isBlank()) null else state.error,
            actionEnabled = !state.busy && state.pending.isBlank(),
        ),
        onSelectMethod = { method -> send(GroupBuyV1Event.Select(state.selection.copy(method = method))) },
        testTag = "group_buy_payment_card",
    )
}
