/*
 * Renders the group-buy fulfillment flow from a GroupBuyV1State, drawing nothing when the state
 * has no order. It always shows a progress header and a product card, then branches on
 * state.fulfillmentStep: step 1 offers the delivery choices, and every other step shows the form
 * for the chosen selection.delivery value. User actions leave the screen in three ways: as
 * GroupBuyV1Event values through send (directly or via the click helpers), or through the
 * onAddress and onDate callbacks. All interactive parts share a single enabled flag, so they lock
 * and dim together while the state is busy or has pending work.
 */
package com.garderex.userapp.feature.groupbuy

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garderex.userapp.core.ui.theme.AppBorders
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppShapes
import com.garderex.userapp.core.ui.theme.AppSizes
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography
import com.garderex.userapp.feature.goldbar.calcDepositBalanceSummary
import com.garderex.userapp.feature.goldbar.deliveryServiceLines
import com.garderex.userapp.feature.goldbar.formatGoldBarMoney
import org.jetbrains.compose.resources.painterResource
import userapp.shared.generated.resources.Res
import userapp.shared.generated.resources.figma_order_truck_vector
import userapp.shared.generated.resources.row_arrow

/**
 * Shared accent colour for this screen: selected borders and tints, bullet dots, the
 * default-address tag and the dashed divider all derive from it, so changing it restyles every
 * highlight at once.
 */
val groupBuyFulfillmentGold = Color(0xFFF8C008)

// Fulfillment screen: product card, then the delivery choice on step 1,
// otherwise the details for the chosen delivery type.
@Composable
fun GroupBuyFulfillmentContent(
    state: GroupBuyV1State,
    send: (GroupBuyV1Event) -> Unit,
    onAddress: () -> Unit,
    onDate: () -> Unit,
) {
    // With no order there is nothing to fulfil, so the composable emits no UI at all, not even the
    // progress header.
    val order = state.order ?: return
    val selection = state.selection
    // One gate for every control on the screen: taps are blocked, and option rows are dimmed to
    // half alpha, while the state is busy or while pending holds any non-blank text.
    val enabled = !state.busy && state.pending.isBlank()
    Column {
        // The progress header gets both the step and the current delivery value, so it can change
        // as soon as the user picks another option on step 1.
        GroupBuyProgress(state.fulfillmentStep, selection.delivery)
        GroupBuyFulfillmentCard {
            GroupBuyFulfillmentProduct(order)
        }
        // Step 1 is the selection page; any other step value falls through to the detail forms
        // below, which follow the delivery already stored in the selection.
        if (state.fulfillmentStep == 1) {
            GroupBuyFulfillmentCard("选择履约方式") {
                // Giving the row an intrinsic minimum height, and letting each option fill that
                // height, makes all option tiles as tall as the tallest one, even when their
                // labels wrap differently.
                Row(
                    modifier = Modifier.fillMaxWidth().height(IntrinsicSize.Min),
                    horizontalArrangement = Arrangement.spacedBy(AppSpacing.compact),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Each pair holds a delivery value and its subtitle. Value 3, the one whose
                    // later branch shows the balance deposit card, is filtered out when
                    // order.normalProduct is true, so such orders see only two tiles, each taking
                    // half the width.
                    listOf(3 to "存入账户余料", 1 to "快递配送到家", 2 to "预约到店提货").filter {
                        it.first != 3 || !order.normalProduct
                    }.forEach { (value, detail) ->
                        val selected = selection.delivery == value
                        // A tile is selected when its value equals selection.delivery. Selection
                        // only changes the tint and border colour; the layout stays the same, so
                        // tiles do not shift when the choice changes.
                        Row(
                            Modifier.weight(1f).fillMaxHeight()
                                .heightIn(min = 52.dp)
                                .clip(RoundedCornerShape(6.dp))
                                .background(
                                    if (selected) groupBuyFulfillmentGold.copy(alpha = .08f)
                                    else Color(0xFFFAFAFA)
                                )
                                .border(
                                    AppBorders.standard,
                                    if (selected) groupBuyFulfillmentGold else AppColors.border,
                                    RoundedCornerShape(6.dp),
                                )
                                .alpha(if (enabled) 1f else .5f)
                                .clickable(enabled = enabled) {
                                    // The tile does not change the selection itself; it passes the
                                    // current selection and the tapped value to the helper, which
                                    // decides what to send.
                                    deliveryOptionClick(send, selection, value)
                                }
                                .padding(horizontal = 5.dp, vertical = 7.dp),
                            horizontalArrangement = Arrangement.spacedBy(AppSpacing.tiny),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // The selector mark sits left of the text here, but right of the text
                            // in the shipping rows further down.
                            GroupBuyFulfillmentSelector(selected)
                            Column(
                                modifier = Modifier.weight(1f),
                                verticalArrangement = Arrangement.Top,
                                horizontalAlignment = Alignment.Start,
                            ) {
                                // The title comes from groupBuyDeliveryLabel, while the smaller
                                // subtitle is the text paired with the value in the list above.
                                Text(
                                    groupBuyDeliveryLabel(value),
                                    style = AppTypography.hint.copy(fontSize = 12.5.sp),
                                    color = AppColors.textBody,
                                    fontWeight = FontWeight.SemiBold,
                                )
                                Text(
                                    detail,
                                    modifier = Modifier.padding(top = 3.dp),
                                    style = AppTypography.assistLabel.copy(fontSize = 9.5.sp),
                                    color = Color(0xFF888888),
                                )
                            }
                        }
                    }
                }
            }
            // The card below the tiles always describes the current delivery value: its title
            // comes from the same label function, and its bullets come from deliveryServiceLines.
            // Both update whenever a different tile is chosen.
            GroupBuyFulfillmentCard(groupBuyDeliveryLabel(selection.delivery)) {
                deliveryServiceLines(selection.delivery).forEach {
                    Row(horizontalArrangement = Arrangement.spacedBy(AppSpacing.compact)) {
                        Text(
                            "·",
                            style = AppTypography.body,
                            color = groupBuyFulfillmentGold,
                            fontWeight = FontWeight.Bold,
                        )
                        Text(
                            it,
                            style = AppTypography.hint.copy(fontSize = 12.5.sp, lineHeight = 22.5.sp),
                            color = AppColors.textSecondary,
                        )
                    }
                }
            }
        } else {
            // Only values 1, 2 and 3 have a branch; any other delivery value shows just the
            // progress header and the product card.
            when (selection.delivery) {
                1 -> {
                    // The address is looked up by id in the loaded list, so a missing addressId,
                    // an empty list, or an id that is no longer present all give null and the
                    // placeholder state.
                    val address = state.addresses
                        .firstOrNull { item -> item.id == selection.addressId }
                    // The whole address card is one click target that calls onAddress, and it
                    // obeys the shared enabled flag.
                    GroupBuyFulfillmentCard(
                        "收货地址",
                        Modifier.clickable(enabled = enabled, onClick = onAddress),
                    ) {
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(AppSpacing.compact),
                            verticalAlignment = Alignment.Top,
                        ) {
                            // The default tag is shown only when a matched address has isDefault
                            // set; a null address fails this check.
                            if (address?.isDefault == true) {
                                Text(
                                    "默认",
                                    modifier = Modifier.background(
                                        groupBuyFulfillmentGold,
                                        AppShapes.tag,
                                    ).padding(horizontal = 5.dp, vertical = 2.5.dp),
                                    style = AppTypography.assistLabel,
                                    color = Color(0xFF302C27),
                                )
                            }
                            // The street address is preferred, but a null or blank address falls
                            // back to the entry's label. Only when no address matched does the
                            // placeholder prompt appear, in hint colour and normal weight.
                            Text(
                                address?.let { it.address?.ifBlank { null } ?: it.label }
                                    ?: "请选择收货地址",
                                modifier = Modifier.weight(1f),
                                style = AppTypography.body,
                                color = if (address == null) AppColors.textHint else AppColors.textBody,
                                fontWeight = if (address == null) FontWeight.Normal else FontWeight.SemiBold,
                            )
                            Image(
                                painterResource(Res.drawable.row_arrow),
                                null,
                                Modifier.size(AppSizes.iconSmall),
                            )
                        }
                        // The recipient line appears only for a non-blank recipient. This check
                        // also smart-casts address to non-null for the two Text calls below, and
                        // the phone is then shown as stored.
                        if (address?.recipient?.isNotBlank() == true) {
                            Row(
                                Modifier.padding(top = 7.dp),
                                horizontalArrangement = Arrangement.spacedBy(AppSpacing.medium),
                                verticalAlignment = Alignment.Top,
                            ) {
                                Text(
                                    address.recipient,
                                    style = AppTypography.hint,
                                    color = AppColors.textSecondary,
                                )
                                Text(
                                    address.phone,
                                    style = AppTypography.hint,
                                    color = AppColors.textSecondary,
                                )
                            }
                        }
                        Spacer(Modifier.height(11.dp))
                        // The dashed rule is drawn with a stroke as wide as the 1.5dp canvas
                        // height, using 5dp dashes and 3dp gaps converted to pixels at draw time,
                        // so it scales with screen density.
                        Canvas(Modifier.fillMaxWidth().height(1.5.dp)) {
                            drawLine(
                                color = groupBuyFulfillmentGold.copy(alpha = .65f),
                                start = Offset.Zero,
                                end = Offset(size.width, 0f),
                                strokeWidth = size.height,
                                pathEffect = PathEffect.dashPathEffect(
                                    floatArrayOf(5.dp.toPx(), 3.dp.toPx()),
                                ),
                            )
                        }
                    }
                    GroupBuyFulfillmentCard("选择快递方式") {
                        // The three status messages exclude one another: loading wins over the
                        // error, and the empty-list text only shows when neither applies.
                        if (state.shippingOptionsLoading) {
                            Text(
                                "正在获取快递方式",
                                style = AppTypography.hint,
                                color = AppColors.textSecondary,
                            )
                        } else if (state.shippingOptionsError.isNotBlank()) {
                            Text(
                                state.shippingOptionsError,
                                style = AppTypography.hint,
                                color = AppColors.error,
                            )
                            // Retry sends LoadShippingOptions again, and like the other controls
                            // it is disabled while the screen is locked.
                            TextButton(
                                onClick = { send(GroupBuyV1Event.LoadShippingOptions) },
                                enabled = enabled,
                            ) {
                                Text(
                                    "重试",
                                    style = AppTypography.hint,
                                    fontWeight = FontWeight.SemiBold,
                                )
                            }
                        } else if (state.shippingOptions.isEmpty()) {
                            Text(
                                "当前暂无可用快递方式",
                                style = AppTypography.hint,
                                color = AppColors.textSecondary,
                            )
                        }
                        // The option rows are drawn whatever the loading or error status is, so
                        // any options already in state stay visible and clickable under a loading
                        // or error message.
                        state.shippingOptions.forEach { option ->
                            val selected = selection.express == option.expressType
                            // Only the selected option shows the server's freight from
                            // state.price, and only once a price exists. Other options, or the
                            // selected one before pricing arrives, show their own shippingFee
                            // formatted by formatGoldBarMoney. This means the selected row can
                            // show a different amount from the raw fee.
                            val fee = if (selected && state.price != null) {
                                state.price.freight
                            } else {
                                formatGoldBarMoney(option.shippingFee.toDouble())
                            }
                            Row(
                                Modifier
                                    .fillMaxWidth()
                                    .padding(top = AppSpacing.compact)
                                    .clip(RoundedCornerShape(6.dp))
                                    .background(
                                        if (selected) groupBuyFulfillmentGold.copy(alpha = .06f)
                                        else AppColors.surface
                                    )
                                    .border(
                                        AppBorders.standard,
                                        if (selected) groupBuyFulfillmentGold else AppColors.border,
                                        RoundedCornerShape(6.dp),
                                    )
                                    .alpha(if (enabled) 1f else .5f)
                                    .clickable(enabled = enabled) {
                                        // As with the delivery tiles, the row hands the current
                                        // selection and the tapped option to the helper rather
                                        // than changing the selection itself.
                                        shippingOptionClick(send, selection, option)
                                    }
                                    .heightIn(min = 48.dp)
                                    .padding(horizontal = 9.dp, vertical = AppSpacing.small),
                                horizontalArrangement = Arrangement.spacedBy(5.5.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Image(
                                    painterResource(Res.drawable.figma_order_truck_vector),
                                    null,
                                    Modifier.size(23.dp),
                                )
                                Column(
                                    modifier = Modifier.weight(1f),
                                    verticalArrangement = Arrangement.Top,
                                    horizontalAlignment = Alignment.Start,
                                ) {
                                    FlowRow(
                                        horizontalArrangement = Arrangement.spacedBy(AppSpacing.tiny),
                                    ) {
                                        Text(
                                            option.name,
                                            style = AppTypography.body.copy(fontSize = 13.5.sp),
                                            color = Color(0xFF555555),
                                            fontWeight = FontWeight.SemiBold,
                                        )
                                        // The struck-through base fee appears only for discounted
                                        // options that are not cash-on-delivery, because a cod row
                                        // shows no price to compare it with.
                                        if (option.discounted && !option.cod) {
                                            formatGoldBarMoney(option.baseFee.toDouble())
                                                .let { base ->
                                                    Text(
                                                        "￥$base",
                                                        style = AppTypography.assistLabel.copy(
                                                            textDecoration = TextDecoration.LineThrough
                                                        ),
                                                        color = Color(0xFF888888),
                                                    )
                                                }
                                        }
                                        // A cod option shows the pay-on-arrival label in a dark
                                        // amber instead of a price; every other option shows the
                                        // fee chosen above in red.
                                        Text(
                                            if (option.cod) "到付" else "￥$fee",
                                            style = AppTypography.body.copy(fontSize = 13.sp),
                                            color = if (option.cod) {
                                                Color(0xFF987000)
                                            } else {
                                                Color(0xFFE9422F)
                                            },
                                        )
                                    }
                                }
                                GroupBuyFulfillmentSelector(selected)
                            }
                        }
                    }
                    // These notes are fixed text and appear below the express section whether or
                    // not any shipping options were loaded.
                    GroupBuyFulfillmentNotice(
                        listOf(
                            "预计1-7个工作日内发货",
                            "SVIP用户享受运费5折优惠",
                        )
                    )
                }
                2 -> {
                    GroupBuyFulfillmentCard("填写自提信息") {
                        // The pickup form is built by selfPickupContent, which gets the same
                        // enabled flag and send channel plus onDate for choosing the date.
                        selfPickupContent(selection, enabled, send, onDate)
                    }
                    GroupBuyFulfillmentNotice(
                        listOf(
                            "请携带本人身份证原件办理提货",
                            "请在门店营业时间内前往自提",
                        )
                    )
                }
                3 -> {
                    GroupBuyFulfillmentCard("确认存料信息") {
                        // The wallet is keyed by the metal type derived from the order's
                        // metalCode. A ready-made display string is preferred, and the raw balance
                        // formatted with formatGrams is the fallback. With no wallet, or no entry
                        // for that type, current stays null.
                        val type = groupBuyMetalType(order.metalCode)
                        val current = state.wallet?.metalDisplayGrams?.get(type)
                            ?: state.wallet?.metalBalances?.get(type)?.formatGrams()
                        // The fulfillment weight is stored as text; a value that cannot be parsed
                        // gives null, which stops the summary from being computed.
                        val amount = order.fulfillmentWeight.toDoubleOrNull()
                        // A summary is computed only when both the balance text and the weight
                        // exist. If the balance text will not parse as a number, it counts as 0.0
                        // instead of cancelling the summary.
                        val summary = if (current != null && amount != null) {
                            calcDepositBalanceSummary(current.toDoubleOrNull() ?: 0.0, amount)
                        } else {
                            null
                        }
                        // Without a summary, the current and after rows show a dash before the
                        // unit. The incoming row still shows the order's raw weight string, so the
                        // deposit amount is always visible.
                        GroupBuyFulfillmentAmount(
                            "现有余料",
                            "${summary?.current ?: "-"}g",
                        )
                        // The incoming amount is drawn in the accent style and the resulting total
                        // in the strong style, and a divider sits between them.
                        GroupBuyFulfillmentAmount(
                            "本次存入",
                            "+${summary?.incoming ?: order.fulfillmentWeight}g",
                            accent = true,
                        )
                        HorizontalDivider(
                            thickness = AppBorders.divider,
                            color = AppColors.border,
                        )
                        GroupBuyFulfillmentAmount(
                            "预计存入后",
                            "${summary?.after ?: "-"}g",
                            strong = true,
                        )
                    }
                    GroupBuyFulfillmentNotice(listOf("存入余料后，可在商城使用余料换购商品"))
                }
            }
        }
    }
}
