/*
 * Renders the group-buy checkout screens in Compose from a GroupBuyV1State and reports every user
 * action only through the send callback as a GroupBuyV1Event. GroupBuyCheckout picks a screen by
 * order status. It shows either the shipping-payment screen with its fee breakdown, or
 * GroupBuyPaymentCheckout, which requires a saved address before it shows bank binding or the
 * method list. Both screens open with GroupBuyProgress and close with the same pending-payment
 * card, whose buttons stay disabled while state.busy is true.
 */
package com.garderex.userapp.feature.groupbuy

import android.graphics.Paint
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.drawIntoCanvas
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garderex.userapp.core.ui.AppAgreementRow
import com.garderex.userapp.core.ui.AppAgreementText
import com.garderex.userapp.core.ui.AppSubmitAction
import com.garderex.userapp.core.ui.AppSubmitActions
import com.garderex.userapp.core.ui.AppSubmitButton
import com.garderex.userapp.core.ui.AppSubmitLayout
import com.garderex.userapp.core.ui.theme.AppBorders
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppElevation
import com.garderex.userapp.core.ui.theme.AppShapes
import com.garderex.userapp.core.ui.theme.AppSizes
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography
import com.garderex.userapp.domain.model.GroupBuyV1Address
import com.garderex.userapp.domain.model.YikePaymentMethod
import com.garderex.userapp.feature.payment.CheckoutPaymentKind
import com.garderex.userapp.feature.payment.CheckoutPaymentMethod
import com.garderex.userapp.feature.payment.CheckoutPaymentSection
import com.garderex.userapp.feature.payment.CheckoutPaymentState
import org.jetbrains.compose.resources.painterResource
import userapp.shared.generated.resources.Res
import userapp.shared.generated.resources.group_no_address
import userapp.shared.generated.resources.group_select
import userapp.shared.generated.resources.group_select_active
import userapp.shared.generated.resources.shop_close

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
            GroupBuyFulfillmentAmount("运费", "￥" + (state.price?.freight ?: "-"), badge = (if (state.isSvip) "SVIP半价" else ""))
            GroupBuyFulfillmentAmount("手续费", "￥" + (state.price?.fee ?: "-"))
            HorizontalDivider(thickness = AppBorders.divider, color = AppColors.border)
            GroupBuyFulfillmentAmount("应付合计", "￥" + (state.price?.total ?: "-"), highlight = true, total = true)
        }
        if (state.pending.isNotBlank()) {
            GroupBuyFulfillmentCard {
                Text("当前支付结果待确认，可继续拉起原支付或主动查询结果。", style = AppTypography.hint)
                Row(
                    horizontalArrangement = Arrangement.spacedBy(AppSpacing.small),
                    verticalAlignment = Alignment.Top
                ) {
                    // 继续支付 sends ResumePayment and 查询结果 sends Query() with its default argument.
                    // Both buttons are disabled while busy, so neither can be pressed during a
                    // running request.
                    TextButton(
                        onClick = { send(GroupBuyV1Event.ResumePayment) },
                        modifier = Modifier.weight(1f),
                        enabled = !state.busy
                    ) { Text("继续支付") }
                    TextButton(
                        onClick = { send(GroupBuyV1Event.Query()) },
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
        modifier = Modifier.fillMaxWidth().background(AppColors.surface).padding(horizontal = 8.dp, vertical = AppSpacing.compact),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Every label gets weight 1f, so the four share the row width equally.
        labels.forEachIndexed { index, label ->
            Text(label, color = if (index == step) AppColors.textPrimary else AppColors.textHint, fontSize = 12.sp, fontWeight = if (index == step) FontWeight.Bold else FontWeight.Medium, maxLines = 1, overflow = TextOverflow.Visible, modifier = Modifier.weight(1f), textAlign = TextAlign.Center)
            // The dash is skipped after the last index, so four labels get three separators.
            if (index < labels.lastIndex) Text("—", color = AppColors.divider, fontSize = 10.sp, maxLines = 1, modifier = Modifier.padding(horizontal = AppSpacing.compact))
        }
    } }
}

/*
 * Adapts group-buy checkout state to the shared payment section: the section renders generic
 * options, and a pick comes back as a Select event that copies the whole current selection with
 * only the method replaced.
 */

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
                key = wireMethod,
                kind = if (channel.paymentMethod == YikePaymentMethod.WECHAT) CheckoutPaymentKind.YikeWechat else CheckoutPaymentKind.YikeAlipay,
                title = channel.displayName,
                enabled = wireMethod in state.methods,
                detail = when {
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
            selectedKey = state.selection.method,
            balanceText = state.availableBalance ?: "--",
            loading = !state.paymentMethodsReady,
            error = if (state.paymentMethodsReady || state.error.isBlank()) null else state.error,
            selectionEnabled = !state.busy && state.pending.isBlank(),
        ),
        onSelect = { method -> send(GroupBuyV1Event.Select(state.selection.copy(method = method))) },
        testTag = "group_buy_payment_card",
    )
}

/*
 * Renders the checkout step of a group-buy order from a GroupBuyV1State. User actions are turned
 * into GroupBuyV1Event values passed to send, while the final pay action goes through the separate
 * onPay callback. The layout branches on state.pending: a blank value shows the agreement section,
 * and a non-blank value shows the query and reset buttons and relabels the submit button. Fee and
 * total come from state.price and read "-" until it is set. While state.busy is true, the stepper,
 * agreement row, query buttons and submit button are disabled.
 */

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
        // When order.isZeroFinal() holds, no payment-method choice is shown, and the submit button
        // uses its settlement label.
        if (!order.isZeroFinal()) GroupBuyPaymentMethods(state, send, true)
        GroupBuyCheckoutCard(spacing = 7.5.dp, verticalPadding = AppSpacing.none) {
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
                onToggle = { send(GroupBuyV1Event.ToggleAgreement) },
                parts = buildList {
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
                order.isZeroFinal() -> "确认尾款结清"
                else -> "确认支付"
            },
            enabled = !state.busy && (state.pending.isNotBlank() || state.price != null),
            onClick = onPay,
            modifier = Modifier.padding(top = AppSpacing.large),
        )
        Spacer(Modifier.height(AppSpacing.medium))
    }
}

/*
 * Two private composables build the checkout layout. A card draws a shadowed, rounded surface with
 * an optional title and places its content in a spaced column. An amount row shows a label and a
 * right-aligned value, and a flag switches both to a heavier total style. The card's content
 * lambda runs in a ColumnScope, so amount rows can be stacked inside it.
 */

/**
 * The title row appears only when the title is not blank, so the default empty title adds no row.
 * The spacing value separates the title from the content and each content child from the next.
 */
@Composable
private fun GroupBuyCheckoutCard(
    title: String = "",
    verticalPadding: Dp = 13.5.dp,
    spacing: Dp = AppSpacing.small,
    content: @Composable ColumnScope.() -> Unit
) {
    // Shadow comes before clip so the shadow is not clipped away. Background follows clip so the
    // fill takes the card shape. Padding comes last so the content sits inside the filled area.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .shadow(
                elevation = AppElevation.low,
                shape = AppShapes.card,
                ambientColor = Color(0xFF5B4612).copy(alpha = 0.06f),
                spotColor = Color(0xFF5B4612).copy(alpha = 0.06f)
            )
            .clip(AppShapes.card)
            .background(AppColors.surface)
            .padding(horizontal = 13.5.dp, vertical = verticalPadding),
        verticalArrangement = Arrangement.spacedBy(spacing),
        horizontalAlignment = Alignment.Start,
        content = {
            if (title.isNotBlank()) {
                Text(
                    text = title,
                    style = AppTypography.sectionTitle
                )
            }
            content()
        }
    )
}

@Composable
private fun GroupBuyCheckoutAmount(
    label: String,
    value: String,
    total: Boolean = false
) {
    // Total rows use 14.5sp text with a 21sp line height and SemiBold weight. Other rows use
    // 13.5sp with 19.5sp and Normal weight.
    val style = if (total) {
        AppTypography.body.copy(
            fontSize = 14.5.sp,
            lineHeight = 21.sp,
            fontWeight = FontWeight.SemiBold
        )
    } else {
        AppTypography.body.copy(
            fontSize = 13.5.sp,
            lineHeight = 19.5.sp,
            fontWeight = FontWeight.Normal
        )
    }
    // Both texts take weight 1f, so each gets half of the width left after the medium gap. A long
    // label wraps within its half instead of pushing the value aside, and Top alignment keeps the
    // first lines level.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 7.dp),
        horizontalArrangement = Arrangement.spacedBy(AppSpacing.medium),
        verticalAlignment = Alignment.Top
    ) {
        Text(
            text = label,
            modifier = Modifier.weight(1f),
            style = style,
            color = AppColors.textPrimary
        )
        // The value is aligned to the end of its half, so values line up on the right edge across
        // rows.
        Text(
            text = value,
            modifier = Modifier.weight(1f),
            style = style,
            textAlign = TextAlign.End,
            color = AppColors.textPrimary
        )
    }
}

/*
 * Renders a stateless quantity stepper for checkout: the shown number always comes from value, and
 * a tap only reports value - 1 or value + 1 through onChange, so the caller must store the new
 * quantity before the row changes. Minus accepts taps only while enabled and value is above 1;
 * plus only while enabled and value is below maximum.
 */

// Quantity stepper: the minus control, the quantity and the plus control in one bordered row.
@Composable
fun GroupBuyCheckoutStepper(
    value: Int,
    maximum: Int,
    enabled: Boolean,
    onChange: (Int) -> Unit,
) {
    // Clipping before the border keeps the middle cell's muted background and the tap ripples
    // inside the tag shape's corners.
    Row(
        modifier = Modifier
            .clip(AppShapes.tag)
            .border(AppBorders.standard, AppColors.border, AppShapes.tag),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // With value 3 and maximum 3, minus emits 2 while plus is disabled; with value 1 and
        // maximum at or below 1, both controls stay disabled.
        Box(
            Modifier
                .size(36.dp, 34.dp)
                .semantics {
                    // Screen readers need this label because the visible glyph is only a symbol.
                    contentDescription = "减少购买数量"
                }
                .clickable(enabled = enabled && value > 1) { onChange(value - 1) },
            contentAlignment = Alignment.Center,
        ) {
            // The colour repeats the clickable condition, so a control that ignores taps shows in
            // the hint colour.
            Text(
                "-",
                style = AppTypography.symbol,
                color = if (enabled && value > 1) AppColors.textPrimary else AppColors.textHint,
            )
        }
        // The fixed width keeps the row from resizing as the number gains digits, while heightIn
        // lets larger text grow the cell past 34dp.
        Box(
            Modifier
                .width(60.dp)
                .heightIn(min = 34.dp)
                .background(AppColors.surfaceMuted),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                value.toString(),
                style = AppTypography.button,
                textAlign = TextAlign.Center,
            )
        }
        // Nothing clamps value here, so if value already exceeds maximum, plus stays disabled and
        // minus still steps down by only one per tap.
        Box(
            Modifier
                .size(36.dp, 34.dp)
                .semantics {
                    contentDescription = "增加购买数量"
                }
                .clickable(enabled = enabled && value < maximum) { onChange(value + 1) },
            contentAlignment = Alignment.Center,
        ) {
            Text(
                "+",
                style = AppTypography.symbol,
                color = if (enabled && value < maximum) AppColors.textPrimary else AppColors.textHint,
            )
        }
    }
}

/*
 * Shows the group-buy fulfillment section and, on request, an address picker sheet, giving both
 * the same state and event callback; whether the sheet is open is local UI state remembered across
 * recompositions.
 */

@Composable
fun GroupBuyFulfillment(
    state: GroupBuyV1State,
    send: (GroupBuyV1Event) -> Unit,
    onManageAddresses: () -> Unit,
    onDate: () -> Unit,
) {
    // Whether the address picker sheet is open.
    var showSheet by remember { mutableStateOf(false) }
    GroupBuyFulfillmentContent(
        state = state,
        send = send,
        onAddress = { showSheet = true },
        onDate = onDate,
    )
    // The sheet stays in composition only while the flag is true; its dismiss clears the flag,
    // which removes it.
    if (showSheet) {
        GroupBuyAddressSheet(
            state = state,
            send = send,
            manage = onManageAddresses,
            dismiss = { showSheet = false },
        )
    }
}

/**
 * Passes current minus or plus one to the callback, unclamped, so a current of 0 sends -1.
 */
private fun stepBack(onChange: (Int) -> Unit, current: Int) = onChange(current - 1)

private fun stepForward(onChange: (Int) -> Unit, current: Int) = onChange(current + 1)

/*
 * Draws one selectable choice tile for group-buy checkout. The caller owns the selected and
 * enabled state and receives taps through onClick. The selected flag switches the background tint,
 * the border colour and the marker drawable together. The leadingSelector flag picks one of two
 * layouts: a compact row with the marker before the text, or a taller tile with the marker pinned
 * to the top-end corner.
 */

// Selectable group-buy choice tile with a title, optional subtitle and icon,
// and a selection marker either in front of the text or in the top-end corner.
@Composable
private fun GroupBuyChoiceTile(
    title: String,
    subtitle: String,
    selected: Boolean,
    enabled: Boolean,
    modifier: Modifier,
    icon: @Composable (() -> Unit)? = null,
    leadingSelector: Boolean = false,
    onClick: () -> Unit
) {
    // Modifier order matters here. The clip comes before the background so the fill takes the
    // card's rounded shape. The padding comes last, so it sits inside the border and the clickable
    // area. A disabled tile ignores taps and is drawn at 60% opacity.
    Box(
        modifier = modifier
            .heightIn(min = if (leadingSelector) 52.dp else 70.dp)
            .clip(AppShapes.card)
            .background(if (selected) AppColors.themeGold.copy(alpha = 0.10f) else AppColors.surfaceMuted)
            .border(
                width = AppBorders.standard,
                color = if (selected) AppColors.themePrimary else AppColors.border,
                shape = AppShapes.card
            )
            .alpha(if (enabled) 1f else 0.6f)
            .clickable(enabled = enabled, onClick = onClick)
            .padding(AppSpacing.compact),
        contentAlignment = Alignment.TopStart
    ) {
        // The Box aligns content at the top start, but this row is centred vertically. That leaves
        // the text block centred while the corner marker can still sit at the top end.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .align(Alignment.CenterStart),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(AppSpacing.tiny)
        ) {
            // In leading mode the marker is the first child of the row. The weighted column then
            // takes the width that remains.
            if (leadingSelector) {
                Image(
                    painter = painterResource(if (selected) Res.drawable.group_select_active else Res.drawable.group_select),
                    contentDescription = if (selected) "已选择" else "未选择",
                    modifier = Modifier.size(15.dp)
                )
            }
            // Top padding is added only in corner-marker mode when a subtitle exists. For example,
            // leadingSelector false with subtitle "x" gets medium padding, while a blank subtitle
            // or leading mode gets none.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .padding(
                        top = if (leadingSelector || subtitle.isBlank()) AppSpacing.none else AppSpacing.medium
                    ),
                verticalArrangement = Arrangement.spacedBy(AppSpacing.tiny)
            ) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(AppSpacing.tiny)
                ) {
                    // When icon is null, nothing is emitted and no extra spacing appears before
                    // the title.
                    icon?.invoke()
                    Text(
                        text = title,
                        style = AppTypography.hint,
                        fontWeight = FontWeight.SemiBold
                    )
                }
                // A whitespace-only subtitle counts as blank, so the second line is skipped.
                if (subtitle.isNotBlank()) {
                    Text(
                        text = subtitle,
                        color = AppColors.textGold,
                        style = AppTypography.assistLabel
                    )
                }
            }
        }
        // The corner marker is emitted after the row, so it is drawn on top of it at the padded
        // top-end position.
        if (!leadingSelector) {
            Image(
                painter = painterResource(if (selected) Res.drawable.group_select_active else Res.drawable.group_select),
                contentDescription = if (selected) "已选择" else "未选择",
                modifier = Modifier
                    .size(15.dp)
                    .align(Alignment.TopEnd)
            )
        }
    }
}

/*
 * Renders the address-choice bottom sheet for group-buy checkout from a GroupBuyV1State snapshot
 * and reports choices back as GroupBuyV1Event values through send. The state supplies the address
 * list, the selected id and the busy and pending fields, and one derived flag gates every
 * interaction in the sheet. Tapping an address sends the event and then calls dismiss. The bottom
 * button calls dismiss before manage. Beyond the sheet state it keeps nothing of its own, so the
 * caller owns visibility and selection.
 */

// Address picker bottom sheet of the group-buy checkout screen; it can only be dismissed
// or changed while no request is busy or pending.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun GroupBuyAddressSheet(
    state: GroupBuyV1State,
    send: (GroupBuyV1Event) -> Unit,
    manage: () -> Unit,
    dismiss: () -> Unit,
) {
    // The flag is true only when busy is false and pending is empty or whitespace. For example,
    // busy=false with pending=" " gives true, and busy=false with pending="x" gives false.
    val canConfirm = !state.busy && state.pending.isBlank()
    // The confirmValueChange lambda below is captured when the sheet state is first remembered.
    // Reading the flag through rememberUpdatedState makes it see the current value on later
    // recompositions instead of the value from first composition.
    val canConfirmState = rememberUpdatedState(canConfirm)
    // skipPartiallyExpanded opens the sheet straight to full height. When confirmValueChange
    // returns false, the requested state change is vetoed, so the sheet cannot be dragged shut
    // while the flag is false.
    val sheetState = rememberModalBottomSheetState(
        skipPartiallyExpanded = true,
        confirmValueChange = { canConfirmState.value },
    )
    // Scrim taps and back presses also arrive here. They are ignored while the flag is false,
    // which matches the swipe veto on the sheet state.
    ModalBottomSheet(
        onDismissRequest = { if (canConfirm) dismiss() },
        sheetState = sheetState,
        shape = RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp),
        containerColor = AppColors.surface,
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 50.dp)
                .padding(horizontal = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // This 32dp spacer balances the 32dp close button on the other side, so the weighted
            // title stays visually centred.
            Spacer(Modifier.width(32.dp))
            Text(
                "选择地址",
                modifier = Modifier.weight(1f),
                style = AppTypography.pageTitle,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
            )
            IconButton(
                onClick = dismiss,
                modifier = Modifier.size(32.dp),
                enabled = canConfirm,
            ) {
                Image(
                    painter = painterResource(Res.drawable.shop_close),
                    contentDescription = "关闭地址选择",
                    modifier = Modifier.size(16.dp),
                )
            }
        }
        // weight(1f, fill = false) lets the list take only the height its items need, while still
        // yielding space so the bottom button stays on screen. Its height never exceeds 420dp.
        LazyColumn(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f, fill = false)
                .heightIn(max = 420.dp),
            contentPadding = PaddingValues(horizontal = AppSpacing.large, vertical = 0.dp),
            verticalArrangement = Arrangement.spacedBy(AppSpacing.medium),
        ) {
            for (address in state.addresses) {
                // Keying items by address.id keeps each row's identity when the list changes. Two
                // addresses with the same id would make LazyColumn throw, because keys must be
                // unique.
                item(key = address.id) {
                Card(
                    modifier = Modifier
                        .fillMaxWidth()
                        .border(1.dp, if (address.id == state.selection.addressId) AppColors.themePrimary else AppColors.border, AppShapes.card)
                        .clickable(enabled = canConfirm) { send(GroupBuyV1Event.SelectAddress(address.id))
                            dismiss() },
                    shape = AppShapes.card,
                    colors = CardDefaults.cardColors(containerColor = AppColors.surfaceMuted),
                    border = BorderStroke(1.dp, if (address.id == state.selection.addressId) AppColors.themePrimary else AppColors.border),
                ) {
                    Row(Modifier.padding(AppSpacing.large), verticalAlignment = Alignment.Top) {
                        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) { Row {
                            Text(address.recipient, style = AppTypography.sectionTitle, fontWeight = FontWeight.Bold)
                            Spacer(Modifier.width(8.dp))
                            Text(address.phone, style = AppTypography.body, color = AppColors.textSecondary)
                        }
                        Text(address.address, style = AppTypography.body, color = AppColors.textPrimary)
                    }
                        TextButton(
                            onClick = { dismiss() },
                            modifier = Modifier.heightIn(min = 48.dp),
                            enabled = canConfirm,
                            colors = ButtonDefaults.textButtonColors(contentColor = AppColors.themePrimary),
                        ) { Text("编辑") }
                    }
                }
                }
            }
            // The placeholder is added as a single item, and only when the address list is empty.
            if (state.addresses.isEmpty()) item {
                Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                    Image(
                        painter = painterResource(Res.drawable.group_no_address),
                        contentDescription = "暂无收货地址",
                        modifier = Modifier.size(width = 207.dp, height = 168.dp),
                    )
                }
            }
        }
        // Here dismiss runs before manage, so the sheet is asked to close before the manage action
        // starts.
        Button(
            onClick = {
                dismiss()
                manage()
            },
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = AppSpacing.large, vertical = 11.dp)
                .heightIn(min = 44.dp),
            enabled = canConfirm,
            shape = AppShapes.card,
            colors = ButtonDefaults.buttonColors(containerColor = AppColors.themePrimary, contentColor = AppColors.textPrimary),
        ) { Text(text = "添加地址", fontWeight = FontWeight.Bold, style = AppTypography.button) }
    }
}

/*
 * Renders two pieces of the group-buy checkout: a selectable saved-address row and a small
 * progress diagram drawn on a Canvas. Tapping an address row calls GroupBuyAddressSelect, which
 * sends Select with the state's selection copied to the new addressId, then Preview, then closes
 * the sheet through onDone. GroupBuyProgress uses step only to get an optional label from
 * resourceText, which decides the diagram's shape. It uses delivery only to decide how many of the
 * three nodes are drawn in the theme colour.
 */

// One saved address in the address sheet; tapping it selects the address and refreshes the preview.
@Composable
private fun LazyItemScope.GroupBuyAddressItem(
    address: GroupBuyV1Address,
    enabled: Boolean,
    onEvent: (GroupBuyV1Event) -> Unit,
    state: GroupBuyV1State,
    onDone: () -> Unit
) {
    // The lambda captures the state from the latest recomposition, so the copied selection keeps
    // every other field as it was then.
    val onClick = { GroupBuyAddressSelect(onEvent, state, address, onDone) }
    // Clip comes before background so the tint follows the card's rounded shape. A border is drawn
    // in both cases, transparent when the address is not the default, so default and other rows
    // stay the same size. Clickable comes before padding, so the padded area is tappable too.
    val modifier = Modifier
        .fillMaxWidth()
        .clip(AppShapes.card)
        .background(if (address.isDefault) AppColors.themePrimary.copy(alpha = 0.1f) else Color(0xFFF9F7F0))
        .border(AppBorders.standard, if (address.isDefault) AppColors.themePrimary else Color.Transparent, AppShapes.card)
        .clickable(enabled = enabled, onClick = onClick)
        .padding(AppSpacing.small)
    Row(modifier, horizontalArrangement = Arrangement.spacedBy(AppSpacing.small), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(text = address.address.ifBlank { address.label }, fontWeight = FontWeight.Bold, style = AppTypography.body)
            // The FlowRow and its top padding are left out when both recipient and phone are
            // blank, so no empty gap appears under the address.
            if (address.recipient.isNotBlank() || address.phone.isNotBlank()) {
                FlowRow(Modifier.padding(top = AppSpacing.small), horizontalArrangement = Arrangement.spacedBy(9.dp)) {
                    if (address.recipient.isNotBlank()) Text(address.recipient, color = AppColors.textSecondary, style = AppTypography.body)
                    if (address.phone.isNotBlank()) Text(address.phone, color = AppColors.textSecondary, style = AppTypography.body)
                }
            }
        }
        if (address.isDefault) {
            Text(
                "默认",
                Modifier.background(AppColors.themePrimary, AppShapes.tag).padding(horizontal = AppSpacing.tiny, vertical = AppSpacing.micro),
                style = AppTypography.hint
            )
        }
    }
}

// Stores the chosen address in the selection, requests a new preview and closes the sheet.
private fun GroupBuyAddressSelect(
    onEvent: (GroupBuyV1Event) -> Unit,
    state: GroupBuyV1State,
    address: GroupBuyV1Address,
    onDone: () -> Unit
) {
    // Select is sent before Preview, so a handler that processes events in order already has the
    // new addressId when it handles Preview.
    onEvent(GroupBuyV1Event.Select(state.selection.copy(addressId = address.id)))
    onEvent(GroupBuyV1Event.Preview)
    onDone()
}

/*
 * Draws a three-step progress indicator inside a card, where `step` marks the current step and
 * `fulfillmentType` picks the last label. The connector lines are laid out by hand from the
 * measured width, and the circles come from an equal-weight row, so both must agree on three equal
 * columns. The lines are emitted first, so the circles paint over them.
 */

// Step progress row: connector lines between the step circles, and a numbered circle with a label for each step.
@Composable
internal fun GroupBuyProgress(step: Int, fulfillmentType: Int, circle: Dp) {
    GroupBuyCard {
        BoxWithConstraints(Modifier.fillMaxWidth()) {
            // Each column is a third of the width. Circle centres sit at segment × (index + 0.5);
            // at 300dp wide that is 50, 150 and 250dp.
            val segment = maxWidth / 3
            // There are two connectors, one between each pair of neighbouring circles. Changing
            // the number of labels means changing this count and the divisor above.
            repeat(2) { index ->
                val startX = segment * (index + 0.5f)
                // With segment 100dp and a 24dp circle, connector 0 starts at 62dp and is 76dp
                // wide, so it ends at 138dp, the left edge of circle 2. The y offset puts it at
                // the circles' vertical middle. The width is clamped so a circle wider than a
                // segment gives no negative width.
                Box(
                    modifier = Modifier
                        .offset(x = startX + circle / 2, y = circle / 2)
                        .width((segment - circle).coerceAtLeast(0.dp))
                        .height(AppBorders.emphasis)
                        .background(if (step > index + 1) groupBuyFulfillmentGold else Color(0xFFDDD8CD)),
                )
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                // The third label reads differently when `fulfillmentType` is 1. The labels are
                // numbered from 1 to match `step`.
                listOf("选择履约", "确认信息", if (fulfillmentType == 1) "支付快递费" else "确认完成").forEachIndexed { index, label ->
                    val stepIndex = index + 1
                    // Weight 1 on each of the three columns gives equal thirds, matching
                    // `segment`.
                    Column(
                        modifier = Modifier.weight(1f),
                        verticalArrangement = Arrangement.spacedBy(AppSpacing.tiny),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Box(
                            modifier = Modifier
                                .size(circle)
                                .clip(AppShapes.circle)
                                .background(if (step >= stepIndex) groupBuyFulfillmentGold else AppColors.surface)
                                .border(
                                    AppBorders.standard,
                                    if (step >= stepIndex) groupBuyFulfillmentGold else Color(0xFFD8D4CA),
                                    AppShapes.circle,
                                ),
                            contentAlignment = Alignment.Center,
                        ) {
                            // Steps before the current one show a check mark, and the current one
                            // shows its number. At step 2, circle 1 shows ✓, circle 2 shows "2" in
                            // gold, and circle 3 stays outlined.
                            Text(
                                text = if (step > stepIndex) "✓" else stepIndex.toString(),
                                color = if (step >= stepIndex) Color(0xFF302C27) else AppColors.textHint,
                                style = AppTypography.assistLabel,
                                fontWeight = FontWeight.SemiBold,
                            )
                        }
                        Text(
                            text = label,
                            color = if (step >= stepIndex) Color(0xFF302C27) else Color(0xFF80796F),
                            style = AppTypography.hint.copy(fontSize = 11.5.sp),
                            fontWeight = if (step >= stepIndex) FontWeight.SemiBold else FontWeight.Normal,
                        )
                    }
                }
            }
        }
    }
}

/*
 * Draws one tappable group-buy option row from the caller's title, optional subtitle, optional
 * icon and flags, and reports taps through onClick. The row keeps no state, so the caller must
 * update selected after onClick for the check image to change.
 */

// A selectable option row with a title, an optional subtitle, an optional leading
// icon and a check image; dimmed and not clickable when disabled.
@Composable
internal fun GroupBuyOption(
    title: String,
    subtitle: String,
    selected: Boolean,
    enabled: Boolean,
    icon: (@Composable () -> Unit)? = null,
    onClick: () -> Unit
) {
    // The alpha and clickable modifiers come before padding, so the dimming and the touch area
    // cover the padded space as well. When enabled is false, the row draws at 60% opacity and
    // ignores taps. The 58 dp minimum keeps rows the same height with or without a subtitle.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 58.dp)
            .alpha(if (enabled) 1f else 0.6f)
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 0.dp, vertical = AppSpacing.small),
        horizontalArrangement = Arrangement.spacedBy(AppSpacing.small),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A null icon draws nothing, and spacedBy then puts a gap only between the text column and
        // the image.
        icon?.invoke()
        // weight(1f) takes all leftover width and pushes the check image to the row's end.
        Column(modifier = Modifier.weight(1f)) {
            Text(title, style = AppTypography.body, color = AppColors.textPrimary)
            // isNotBlank hides both an empty subtitle and one made only of whitespace.
            if (subtitle.isNotBlank()) {
                Text(
                    subtitle,
                    style = AppTypography.hint,
                    color = AppColors.textSecondary
                )
            }
        }
        // The content description changes with selected, so screen readers announce the state.
        Image(
            painter = painterResource(if (selected) Res.drawable.group_select_active else Res.drawable.group_select),
            contentDescription = if (selected) "已选择" else "未选择",
            modifier = Modifier.size(AppSizes.iconMedium)
        )
    }
}

/*
 * Renders the bottom action bar for the group-buy pages from a GroupBuyV1State. It draws nothing
 * for list pages, for a checkout whose order is not awaiting shipping payment, and for an order
 * page with no permitted action. Activity and order pages get a row of equal-width buttons;
 * checkout and fulfillment get a primary/secondary submit block. Buttons call onJoin or onPay or
 * send GroupBuyV1Event values through send, and every button is disabled while state.busy is true.
 */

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

/*
 * Turns payment-channel reason codes into user-facing Chinese messages and supplies the button
 * styles used on group-buy checkout screens. The buttons take no shared state. Each one takes its
 * colors, shapes and sizes from the app theme objects, and each one passes its click callback
 * straight through to Material3 or to the core submit button.
 */

/**
 * The match is on the nullable reason, so a null or unrecognized code falls through to the generic
 * "service unavailable, try later" message. The two configuration codes share a single message.
 */
fun groupBuyChannelStatus(reason: String?) = when (reason) {
    "WECHAT_CHANNEL_DISABLED" -> "微信支付暂未开放"
    "WECHAT_APP_ID_MISSING", "PRINCIPAL_NOT_CONFIGURED" -> "支付配置未完成，请稍后再试"
    "WECHAT_PAY_CHANNEL_INVALID" -> "微信支付配置异常，请稍后再试"
    "ALIPAY_CHANNEL_DISABLED" -> "支付宝支付暂未开放"
    "SCENE_NOT_AVAILABLE" -> "当前业务暂未开放在线支付"
    "FULFILLMENT_NOT_READY" -> "当前业务暂不支持在线支付"
    else -> "在线支付服务暂不可用，请稍后再试"
}

/**
 * Pill-shaped primary button. The min height is appended after the caller's modifier, so callers
 * can add size or padding while the theme's minimum height still applies.
 */
@Composable
fun GroupBuyButton(text: String, modifier: Modifier = Modifier, enabled: Boolean = true, onClick: () -> Unit) {
    Button(
        onClick = onClick,
        modifier = modifier.heightIn(min = AppSizes.buttonMinHeight),
        enabled = enabled,
        shape = AppShapes.pill,
        colors = ButtonDefaults.buttonColors(containerColor = AppColors.themePrimary, contentColor = AppColors.textPrimary),
    ) {
        Text(text = text, style = AppTypography.button)
    }
}

/**
 * Compact variant with a fixed 6dp corner radius and a 39dp min height. The disabled colors apply
 * whatever the value of secondary, so a disabled secondary button looks the same as a disabled
 * primary one.
 */
@Composable
fun GroupBuyDetailButton(
    text: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    secondary: Boolean = false,
    onClick: () -> Unit,
) {
    val shape = RoundedCornerShape(6.dp)
    Button(
        onClick = onClick,
        modifier = modifier.heightIn(min = 39.dp),
        enabled = enabled,
        shape = shape,
        colors = ButtonDefaults.buttonColors(
            containerColor = if (secondary) Color(0xFFFFFDF2) else AppColors.themePrimary,
            contentColor = AppColors.textPrimary,
            disabledContainerColor = Color(0xFFD8D5CF),
            disabledContentColor = AppColors.textHint,
        ),
        // Secondary buttons get an outline only while enabled.
        border = if (secondary && enabled) BorderStroke(AppBorders.divider, AppColors.themePrimary) else null,
        contentPadding = PaddingValues(horizontal = AppSpacing.small, vertical = AppSpacing.compact),
    ) {
        Text(
            text = text,
            textAlign = TextAlign.Center,
            style = AppTypography.button.copy(fontSize = 13.5.sp),
        )
    }
}

@Composable
private fun GroupBuySubmitButton(text: String, modifier: Modifier = Modifier, enabled: Boolean = true, secondary: Boolean = false, onClick: () -> Unit) {
    // Arguments before secondary are passed by position, so they must stay in AppSubmitButton's
    // parameter order.
    AppSubmitButton(text, onClick, modifier, enabled, secondary = secondary)
}
