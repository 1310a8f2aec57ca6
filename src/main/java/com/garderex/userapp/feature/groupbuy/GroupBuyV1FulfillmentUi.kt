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
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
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
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import com.garderex.userapp.core.ui.AppSubmitButton
import com.garderex.userapp.core.ui.theme.AppBorders
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppElevation
import com.garderex.userapp.core.ui.theme.AppShapes
import com.garderex.userapp.core.ui.theme.AppSizes
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography
import com.garderex.userapp.domain.model.GroupBuyV1Order
import com.garderex.userapp.domain.model.GroupBuyV1Selection
import com.garderex.userapp.domain.model.GroupBuyV1ShippingOption
import com.garderex.userapp.feature.goldbar.calcDepositBalanceSummary
import com.garderex.userapp.feature.goldbar.deliveryServiceLines
import com.garderex.userapp.feature.goldbar.formatGoldBarMoney
import org.jetbrains.compose.resources.painterResource
import userapp.shared.generated.resources.Res
import userapp.shared.generated.resources.figma_order_truck_vector
import userapp.shared.generated.resources.group_select
import userapp.shared.generated.resources.group_select_active
import userapp.shared.generated.resources.home_tips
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
                                    selectFulfillmentType(send, selection, value)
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
                                        selectShippingOption(send, selection, option)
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
                        // The pickup form is built by PickupDetails, which gets the same
                        // enabled flag and send channel plus onDate for choosing the date.
                        PickupDetails(selection, enabled, send, onDate)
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
                            highlight = true,
                        )
                        HorizontalDivider(
                            thickness = AppBorders.divider,
                            color = AppColors.border,
                        )
                        GroupBuyFulfillmentAmount(
                            "预计存入后",
                            "${summary?.after ?: "-"}g",
                            total = true,
                        )
                    }
                    GroupBuyFulfillmentNotice(listOf("存入余料后，可在商城使用余料换购商品"))
                }
            }
        }
    }
}

/*
 * Builds the fulfillment section of the group-buy screen: small handlers turn user input into
 * events, and composables lay out the pickup form and a card frame. Each handler copies the
 * current GroupBuyV1Selection with one field changed and sends the whole copy through onEvent as
 * GroupBuyV1Event.Select. The selection is owned by whoever handles those events, and this UI only
 * proposes replacements. PickupDetails wires its name and phone inputs to these handlers and
 * leaves date picking to the caller through onPickDate. GroupBuyFulfillmentCard gives these
 * sections a shadowed, rounded surface with an optional title.
 */

// Pickup/shipping selection handlers, the pickup details section and the
// fulfillment card container of the group-buy fulfillment UI.
private fun selectFulfillmentType(
    onEvent: (GroupBuyV1Event) -> Unit,
    selection: GroupBuyV1Selection,
    type: Int,
) {
    // The copy keeps every other field, so the event carries a full selection, not a diff. A stale
    // selection argument would therefore overwrite newer values.
    onEvent(
        GroupBuyV1Event.Select(
            selection.copy(
                delivery = type,
            ),
        ),
    )
}

// Choosing a shipping option also requests a fresh order preview.
private fun selectShippingOption(
    onEvent: (GroupBuyV1Event) -> Unit,
    selection: GroupBuyV1Selection,
    option: GroupBuyV1ShippingOption,
) {
    // Select is sent before Preview, so if events are handled in order, the preview is requested
    // after the new expressType has been proposed.
    onEvent(
        GroupBuyV1Event.Select(
            selection.copy(
                express = option.expressType,
            ),
        ),
    )
    onEvent(GroupBuyV1Event.Preview)
}

private fun selectPickupName(
    onEvent: (GroupBuyV1Event) -> Unit,
    selection: GroupBuyV1Selection,
    value: String,
) {
    // take(64) keeps at most the first 64 Chars: a 70-character paste is cut to 64, and shorter
    // input passes unchanged.
    onEvent(
        GroupBuyV1Event.Select(
            selection.copy(
                name = value.take(64),
            ),
        ),
    )
}

private fun selectPickupPhone(
    onEvent: (GroupBuyV1Event) -> Unit,
    selection: GroupBuyV1Selection,
    value: String,
) {
    // Unlike the name, the phone is stored exactly as typed, with no length cap or trimming here.
    onEvent(
        GroupBuyV1Event.Select(
            selection.copy(
                phone = value,
            ),
        ),
    )
}

/**
 * enabled gates both text inputs and the date row's click together. The ColumnScope receiver means
 * this can only be called inside a Column.
 */
@Composable
private fun ColumnScope.PickupDetails(
    selection: GroupBuyV1Selection,
    enabled: Boolean,
    onEvent: (GroupBuyV1Event) -> Unit,
    onPickDate: () -> Unit,
) {
    // The lambda is remembered with selection as a key, so it is rebuilt whenever the selection
    // changes. Each keystroke then copies the latest selection; keying on onEvent alone would keep
    // the first selection and undo later edits to other fields.
    GroupBuyPickupInput(
        "提货人姓名",
        selection.name,
        "请输入提货人真实姓名",
        enabled,
        onChange = remember(onEvent, selection) {
            { value ->
                selectPickupName(
                    onEvent,
                    selection,
                    value,
                )
            }
        },
    )
    GroupBuyPickupInput(
        "提货人手机号",
        selection.phone,
        "请输入提货人手机号",
        enabled,
        phone = true,
        onChange = remember(onEvent, selection) {
            { value ->
                selectPickupPhone(
                    onEvent,
                    selection,
                    value,
                )
            }
        },
    )
    // clip comes before background and clickable so both the fill and the press feedback stay
    // inside the rounded corners. The inner padding comes after heightIn, so it sits within the
    // 41dp minimum height.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 9.dp)
            .clip(RoundedCornerShape(5.dp))
            .background(Color(0xFFF6F7F8))
            .clickable(enabled = enabled, onClick = onPickDate)
            .heightIn(min = 41.dp)
            .padding(horizontal = 9.dp, vertical = AppSpacing.small),
        horizontalArrangement = Arrangement.spacedBy(AppSpacing.compact),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        GroupBuyRequiredLabel("预约自提日期")
        // A blank or whitespace-only date shows the grey placeholder. The text and the colour use
        // the same blank test, so they always change together.
        Text(
            text = selection.date.ifBlank { "请选择日期" },
            modifier = Modifier.weight(1f),
            style = AppTypography.hint.copy(fontSize = 12.5.sp),
            color = if (selection.date.isBlank()) Color(0xFFAAAAAA) else AppColors.textBody,
            textAlign = TextAlign.End,
        )
        Image(
            painter = painterResource(Res.drawable.row_arrow),
            contentDescription = null,
            modifier = Modifier.size(AppSizes.iconSmall),
        )
    }
}

@Composable
fun GroupBuyFulfillmentCard(
    title: String = "",
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The caller's modifier is applied after clip and background and before the inner padding. It
    // therefore cannot replace the outer padding or the shadow, and anything it adds acts inside
    // the card frame.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = AppSpacing.medium, vertical = AppSpacing.tiny)
            .shadow(
                AppElevation.low,
                AppShapes.card,
                ambientColor = Color(0xFF5B4612).copy(alpha = 0.06f),
                spotColor = Color(0xFF5B4612).copy(alpha = 0.06f),
            )
            .clip(AppShapes.card)
            .background(AppColors.surface)
            .then(modifier)
            .padding(13.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // With the default empty title, both the title and its 9dp spacer are skipped, so the
        // content starts at the top edge of the padding.
        if (title.isNotBlank()) {
            Text(
                title,
                style = AppTypography.sectionTitle.copy(fontSize = 15.sp),
                color = Color(0xFF2F2F2F),
                fontWeight = FontWeight.SemiBold,
            )
            Spacer(Modifier.height(9.dp))
        }
        content()
    }
}

/*
 * Draws two pieces of a group-buy order fulfilment screen: a product row for one order and a
 * labelled amount line for a price breakdown. The two composables don't call each other. Both
 * share the app theme tokens and the same red accent for the paid tag, highlighted values and
 * badges.
 */

// Product row of an order: image, name, quantity line, order number and a paid tag.
@Composable
fun GroupBuyFulfillmentProduct(order: GroupBuyV1Order) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(9.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        GroupBuyImage(url = order.image, modifier = Modifier.size(56.dp))
        // weight(1f) gives this column the width left over by the 56dp image and the paid tag, so
        // long names wrap instead of pushing the tag off the row.
        Column(modifier = Modifier.weight(1f)) {
            Text(order.productName, color = Color(0xFF2F2F2F), fontWeight = FontWeight.SemiBold, style = AppTypography.sectionTitle.copy(fontSize = 14.5.sp))
            // Normal products show only the count, others show grams times count. With weight 500
            // and quantity 2 the next line reads "500g × 2件", and quantity 3 on a normal product
            // reads "3件".
            val productQuantity = if (order.normalProduct) {
                "${order.quantity}"
            } else {
                "${order.weight}g × ${order.quantity}"
            }
            Text("${productQuantity}件", color = AppColors.textSecondary, style = AppTypography.hint, modifier = Modifier.padding(top = AppSpacing.tiny))
            GroupBuyOrderNumber(
                orderNo = order.no,
                style = AppTypography.assistLabel.copy(fontSize = 10.sp),
                modifier = Modifier.padding(top = 3.5.dp)
            )
        }
        // The 84dp cap lets the tag wrap onto more lines rather than taking width from the column.
        Text("货款已付清", modifier = Modifier.widthIn(max = 84.dp), color = Color(0xFFE9422F), style = AppTypography.body, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.End)
    }
}

// Labelled amount line; an optional badge sits between the label and the value.
@Composable
fun GroupBuyFulfillmentAmount(
    label: String,
    value: String,
    highlight: Boolean = false,
    total: Boolean = false,
    badge: String = "",
) {
    // Total rows get 11dp vertical padding instead of 7dp, and larger semi-bold text, to set them
    // apart from ordinary lines.
    Row(
        Modifier.fillMaxWidth().padding(vertical = if (total) 11.dp else 7.dp),
        horizontalArrangement = Arrangement.spacedBy(9.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Text(label, color = Color(0xFF555555), style = AppTypography.body.copy(fontSize = 13.sp), fontWeight = if (total) FontWeight.SemiBold else FontWeight.Normal)
        // A blank or whitespace-only badge is not drawn at all.
        if (badge.isNotBlank()) {
            // Only one child takes weight(1f): this badge when shown, or the value otherwise.
            // wrapContentWidth(End) pushes the badge to the right, next to the value. Background
            // comes before padding, so the tag colour fills the padded area.
            Text(badge, color = Color(0xFFE9422F), style = AppTypography.assistLabel.copy(fontSize = 10.sp), modifier = Modifier.weight(1f).wrapContentWidth(Alignment.End).background(Color(0xFFFFF1E8), AppShapes.tag).padding(horizontal = AppSpacing.tiny, vertical = 1.5.dp))
        }
        // Without a badge the value takes the spare width and right-aligns its text. With a badge
        // it keeps its natural width at the row end.
        Text(value, modifier = if (badge.isBlank()) Modifier.weight(1f) else Modifier, color = if (highlight) Color(0xFFE9422F) else AppColors.textBody, style = AppTypography.body.copy(fontSize = if (total) 15.sp else 13.sp), fontWeight = if (total) FontWeight.SemiBold else FontWeight.Normal, textAlign = TextAlign.End)
    }
}

/*
 * Compose pieces for a group-buy fulfillment form: a labeled single-line text input and a notice
 * card with a gold border. The input is controlled, so the caller owns the text state and receives
 * every edit through onChange. The notice shows a tips icon beside a block of lines. Both are
 * private to this file.
 */

/**
 * The field shows only the value passed in and never stores edits itself, so the caller must pass
 * the new string back or typing will not appear. The phone flag only changes the keyboard type to
 * Phone and does not filter characters.
 */
@Composable
private fun GroupBuyPickupInput(
  label: String,
  value: String,
  placeholder: String,
  enabled: Boolean,
  phone: Boolean = false,
  onChange: (String) -> Unit,
) {
  // The top padding spaces consecutive inputs apart when they are stacked in a column.
  Column(modifier = Modifier.fillMaxWidth().padding(top = 9.dp)) {
    GroupBuyRequiredLabel(label)
    Spacer(Modifier.height(5.dp))
    BasicTextField(
      value = value,
      onValueChange = onChange,
      enabled = enabled,
      singleLine = true,
      keyboardOptions = KeyboardOptions(keyboardType = if (phone) KeyboardType.Phone else KeyboardType.Text),
      textStyle = AppTypography.body.copy(color = AppColors.textBody, fontSize = 13.sp),
      modifier = Modifier
        .fillMaxWidth()
        .clip(RoundedCornerShape(5.dp))
        .background(Color(0xFFF6F7F8))
        .heightIn(min = 39.dp)
        .padding(horizontal = 9.dp, vertical = AppSpacing.small),
      decorationBox = { inner ->
        Box(contentAlignment = Alignment.CenterStart) {
          // The placeholder is drawn only while value is empty, in the same Box as the real text.
          // inner() must still run, or the field shows no text or cursor.
          if (value.isEmpty()) Text(placeholder, color = AppColors.textHint, style = AppTypography.body.copy(fontSize = 13.sp))
          inner()
        }
      },
    )
  }
}

/**
 * Each list entry becomes its own line, so ["a", "b"] renders as "a\nb". An empty list leaves the
 * icon beside empty text.
 */
@Composable
private fun GroupBuyFulfillmentNotice(lines: List<String>) {
  // Modifier order matters here. The first padding acts as an outer margin before clip and
  // background. The last padding, after the border, insets the content.
  Row(
    modifier = Modifier
      .fillMaxWidth()
      .padding(horizontal = AppSpacing.medium, vertical = AppSpacing.tiny)
      .clip(AppShapes.card)
      .background(Color(0xFFFFF8D8))
      .border(AppBorders.standard, groupBuyFulfillmentGold, AppShapes.card)
      .padding(horizontal = 11.dp, vertical = 9.dp),
    horizontalArrangement = Arrangement.spacedBy(AppSpacing.compact),
    verticalAlignment = Alignment.Top,
  ) {
    // A null contentDescription marks the icon as decorative for accessibility.
    Image(
      painter = painterResource(Res.drawable.home_tips),
      contentDescription = null,
      modifier = Modifier.padding(top = AppSpacing.hairline).size(16.dp),
    )
    // weight(1f) gives the text the width left after the icon, so long lines wrap instead of
    // pushing the icon out.
    Text(
      text = lines.joinToString("\n"),
      color = Color(0xFF49433B),
      style = AppTypography.hint.copy(fontSize = 11.5.sp, lineHeight = 1.65.em),
      modifier = Modifier.weight(1f),
    )
  }
}

/*
 * Small Compose pieces for the group-buy fulfillment form: a required-field label, a selection
 * icon and a footer button. Only the footer button is public; it passes its settings straight to
 * the shared submit button.
 */

// Field label followed by a red asterisk marking it as required.
@Composable
private fun GroupBuyRequiredLabel(label: String) {
    // Top alignment pins the asterisk to the label's first line if the label wraps.
    Row(verticalAlignment = Alignment.Top) {
        Text(label, style = AppTypography.hint.copy(fontSize = 12.5.sp), color = Color(0xFF555555))
        Text("*", style = AppTypography.hint.copy(fontSize = 12.5.sp), color = Color(0xFFE9422F))
    }
}

/**
 * Radio-style indicator drawn at 15 dp; the same flag picks both the drawable and the
 * accessibility description, so they never disagree.
 */
@Composable
private fun GroupBuyFulfillmentSelector(selected: Boolean) {
    Image(
        painter = painterResource(if (selected) Res.drawable.group_select_active else Res.drawable.group_select),
        contentDescription = if (selected) "已选择" else "未选择",
        modifier = Modifier.size(15.dp),
    )
}

@Composable
fun GroupBuyFulfillmentFooterButton(
    label: String,
    modifier: Modifier,
    enabled: Boolean,
    secondary: Boolean = false,
    onClick: () -> Unit,
) {
    // A secondary button draws as the outlined variant.
    AppSubmitButton(label, onClick, modifier, enabled = enabled, secondary = secondary)
}
