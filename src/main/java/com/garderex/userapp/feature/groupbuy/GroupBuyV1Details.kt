/*
 * Renders the group-buy detail screens from a GroupBuyV1State: one for an activity, a countdown
 * strip for that activity, and one for a single order, each reporting user actions only by passing
 * GroupBuyV1Event values to the `send` callback. The activity screen and the countdown both take a
 * server-adjusted clock from `rememberGroupBuyNow(state.serverOffsetMillis)` and read the status
 * through `groupBuyActivityStatus`, so they show the same phase. The order screen branches on the
 * order's status strings, its `deliveryType` code and `can(...)` actions. Private card, section
 * and row helpers keep spacing and typography consistent. Nothing here changes state.
 */
package com.garderex.userapp.feature.groupbuy

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garderex.userapp.core.ui.theme.AppBorders
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppElevation
import com.garderex.userapp.core.ui.theme.AppShapes
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography
import com.garderex.userapp.core.util.HtmlContent
import com.garderex.userapp.domain.model.GroupBuyV1Activity
import com.garderex.userapp.feature.order.FulfillmentInfoRow
import com.garderex.userapp.feature.order.OrderFulfillmentCard
import com.garderex.userapp.feature.order.PickupStoreRows
import com.garderex.userapp.feature.order.PickupVerificationCode

/**
 * Draws the whole activity page as stacked cards: image, headline with price and deposit, sign-up
 * progress, times, eligibility, then optional HTML detail and rules. The image tap calls `onImage`
 * directly, while rule-loading retries go out as a Refresh event.
 */
@Composable
fun GroupBuyActivityDetail(
    state: GroupBuyV1State,
    send: (GroupBuyV1Event) -> Unit,
    onImage: () -> Unit,
) {
    // With no activity loaded the composable returns before emitting anything, so the caller sees
    // an empty area rather than placeholder cards.
    val activity = state.activity ?: return
    val now = rememberGroupBuyNow(state.serverOffsetMillis)
    Column(
        Modifier.padding(AppSpacing.pageHorizontal, AppSpacing.medium),
        verticalArrangement = Arrangement.spacedBy(AppSpacing.cardGap)
    ) {
        GroupBuyImage(activity.image, Modifier.fillMaxWidth().aspectRatio(1.5f).clickable { onImage() })
        GroupBuyActivitySection {
            Row(horizontalArrangement = Arrangement.spacedBy(AppSpacing.small), verticalAlignment = Alignment.Top) {
                Text(
                    activity.name,
                    color = AppColors.textPrimary,
                    style = AppTypography.pageTitle,
                    modifier = Modifier.weight(1f)
                )
                // The badge status comes from the same `now` used by the countdown strip, so both
                // agree on whether sign-up has opened or closed.
                GroupBuyStatusBadge(groupBuyActivityStatus(activity, now), true)
            }
            Text(
                activity.productName + " " + activity.specName,
                color = AppColors.textSecondary,
                style = AppTypography.body
            )
            HorizontalDivider(Modifier, thickness = AppBorders.divider, color = AppColors.divider)
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(AppSpacing.small),
                verticalAlignment = Alignment.Top
            ) {
                Column(
                    Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(AppSpacing.tiny)
                ) {
                    Text(activity.priceLabel, color = AppColors.textSecondary, style = AppTypography.hint)
                    // Price text is joined as currency sign, raw salePrice string and priceUnit
                    // with no formatting, so the server strings must already be display-ready.
                    Text(
                        "￥" + activity.salePrice + activity.priceUnit,
                        color = AppColors.textGold,
                        style = AppTypography.inlineAmount
                    )
                }
                Column(
                    Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(AppSpacing.tiny)
                ) {
                    Text("单件定金", color = AppColors.textSecondary, style = AppTypography.hint)
                    Text("￥" + activity.deposit, color = AppColors.textPrimary, style = AppTypography.inlineAmount)
                }
            }
            // Normal products show the original per-item price. Any other product shows the
            // per-item weight in grams instead, so exactly one of the two rows appears.
            if (activity.normalProduct) GroupBuyDetailRow(
                "原价",
                "￥" + activity.originalPrice + "/件",
                false
            ) else GroupBuyDetailRow("单件克重", "${activity.weight}g", false)
        }
        GroupBuyActivitySection("参团进度") {
            Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                Text("已报名人数", color = AppColors.textSecondary, style = AppTypography.body)
                Text(
                    "${activity.people}/${activity.target} 人",
                    color = AppColors.textPrimary,
                    style = AppTypography.sectionTitle
                )
            }
            // The ratio is clamped to 0..1 and guarded against a zero target. For example, 7 of 20
            // gives 0.35, 25 of 20 gives 1.0, and a target of 0 gives 0 instead of dividing by
            // zero.
            val progress = {
                if (activity.target > 0) activity.people.toFloat().div(activity.target).coerceIn(
                    0f,
                    1f
                ) else 0f
            }
            // This overload takes the progress as a lambda, which is why `progress` is a function
            // and not a Float.
            LinearProgressIndicator(
                progress = progress,
                Modifier.fillMaxWidth().clip(AppShapes.pill),
                color = AppColors.actionGold,
                trackColor = AppColors.surfaceMuted
            )
        }
        GroupBuyActivitySection("活动时间") {
            // Blank times show "-" so the row keeps its layout when the server omits a value.
            GroupBuyDetailRow("开团时间", activity.startTime.ifBlank { "-" }, false)
            GroupBuyDetailRow("报名截止", activity.endTime.ifBlank { "-" }, false)
        }
        GroupBuyActivitySection("参与资格") {
            // Only the eligibility value "REGISTERED_RANGE" shows the registration date range.
            // Every other value, including blank, falls back to "all users".
            Text(
                if (activity.eligibility == "REGISTERED_RANGE") activity.registeredFrom + " 至 " + activity.registeredTo + " 注册的用户" else "全部用户",
                color = AppColors.textSecondary, style = AppTypography.body
            )
            if (activity.excludePurchasedUsers) Text(
                "仅限未占用或购买指定团购商品的用户",
                color = AppColors.textSecondary,
                style = AppTypography.body
            )
            // The server-supplied reason is shown only when the user is not eligible to purchase.
            // An eligible user sees no extra line.
            if (!activity.purchaseEligible) Text(
                activity.purchaseIneligibleReason,
                color = AppColors.textSecondary,
                style = AppTypography.body
            )
        }
        // Each HTML section is emitted only for non-blank content, so an empty detail or empty
        // rules leave no empty card.
        if (activity.activityDetail.isNotBlank()) GroupBuyActivitySection("商品详情") {
            HtmlContent(activity.activityDetail)
        }
        if (state.rules.isNotBlank()) GroupBuyActivitySection("活动规则") { HtmlContent(state.rules) }
        // A rules error adds an error block whose retry sends Refresh. It is independent of the
        // rules card, so both can appear together.
        if (state.rulesError.isNotBlank()) GroupBuyError(state.rulesError) { send(GroupBuyV1Event.Refresh) }
    }
}

/**
 * Rounded white card used by the activity page. A blank title, the default, omits the header line
 * so untitled cards start directly with their content.
 */
@Composable
private fun GroupBuyActivitySection(title: String = "", content: @Composable ColumnScope.() -> Unit) {
    Column(
        Modifier.fillMaxWidth().clip(AppShapes.largeCard).background(AppColors.surface)
            .padding(AppSpacing.cardContent), verticalArrangement = Arrangement.spacedBy(
            AppSpacing.medium
        )
    ) {
        if (title.isNotBlank()) Text(title, color = AppColors.textPrimary, style = AppTypography.sectionTitle)
        content()
    }
}

/**
 * One-line countdown strip for the current activity. It renders nothing until an activity is
 * loaded.
 */
@Composable
fun GroupBuyActivityCountdown(state: GroupBuyV1State) {
    val activity = state.activity ?: return
    val now = rememberGroupBuyNow(state.serverOffsetMillis)
    // The label and value come from `groupBuyActivityCountdownText`, evaluated against the same
    // server-adjusted clock as the detail page.
    val (label, value) = groupBuyActivityCountdownText(activity, now)
    Row(
        Modifier.fillMaxWidth().background(AppColors.surface)
            .padding(AppSpacing.pageHorizontal, AppSpacing.medium),
        horizontalArrangement = Arrangement.spacedBy(AppSpacing.medium),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(label, color = AppColors.textSecondary, style = AppTypography.body, modifier = Modifier.weight(1f))
        // Weights 1 and 2 split the row's width so the right-aligned value gets two thirds and the
        // label one third.
        Text(
            value,
            color = AppColors.textGold,
            style = AppTypography.body,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.End,
            modifier = Modifier.weight(2f)
        )
    }
}

/**
 * Chooses the countdown pair from the activity status text. Before opening it counts down to
 * startTime, while sign-up is open it counts down to endTime, and any other status is shown as-is
 * under a generic label. A blank remaining-time result becomes "time to be confirmed".
 */
fun groupBuyActivityCountdownText(activity: GroupBuyV1Activity, now: Long): Pair<String, String> {
    val status = groupBuyActivityStatus(activity, now)
    return when (status) {
        "未开始" -> "距开团" to groupBuyRemaining(activity.startTime, now).ifBlank { "时间待确认" }
        "报名中" -> "距报名截止" to groupBuyRemaining(activity.endTime, now).ifBlank { "时间待确认" }
        else -> "活动状态" to status
    }
}

/**
 * Draws one order: a status header, an optional unsupported-status note, a waiting-for-store note,
 * the fulfillment card, the product, order details, money details and a closing note. It also
 * shows the tracking dialog whenever `state.trackingInfo` is set.
 */
@Composable
fun GroupBuyOrderDetail(state: GroupBuyV1State, send: (GroupBuyV1Event) -> Unit) {
    val order = state.order ?: return
    val now = rememberGroupBuyNow(state.serverOffsetMillis)
    // The clipboard manager is read once here and used by the tracking row's click handler below.
    val manager = LocalClipboardManager.current
    // The dialog is driven only by state: OpenTracking is expected to fill `trackingInfo`, and
    // both the dismiss action and the close button send CloseTracking rather than hiding the
    // dialog locally.
    state.trackingInfo?.let { tracking ->
        AlertDialog(
            onDismissRequest = { send(GroupBuyV1Event.CloseTracking) },
            confirmButton = {
                TextButton(onClick = {
                    send(
                        GroupBuyV1Event.CloseTracking
                    )
                }) { Text("关闭") }
            },
            title = { Text(tracking.name.ifBlank { "物流轨迹" }) },
            text = {
                Column(
                    Modifier.heightIn(max = 320.dp).verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(AppSpacing.medium)
                ) {
                    Text(tracking.trackingNumber, style = AppTypography.hint)
                    // An empty event list shows a "no tracking yet" line. The forEach below then
                    // adds nothing.
                    if (tracking.events.isEmpty()) Text("暂无物流轨迹")
                    tracking.events.forEach { event ->
                        Column {
                            Text(event.time, color = AppColors.textSecondary, style = AppTypography.hint)
                            Text(event.text, style = AppTypography.body)
                        }
                    }
                }
            })
    }
    Column(
        Modifier.padding(AppSpacing.pageHorizontal, AppSpacing.medium),
        verticalArrangement = Arrangement.spacedBy(AppSpacing.cardGap)
    ) {
        GroupBuyDetailCard {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(AppSpacing.small),
                verticalAlignment = Alignment.Top
            ) {
                Column(Modifier.weight(1f)) {
                    Text(
                        order.displayStatus,
                        color = AppColors.textPrimary,
                        style = AppTypography.pageTitle.copy(fontSize = 17.sp)
                    )
                    Spacer(Modifier.height(AppSpacing.tiny))
                    // The subtitle prefers the server's closeRemark. Without one, a GROUPING order
                    // reads "waiting for the group to form" and every other status gets a generic
                    // note deferring to the server.
                    Text(
                        order.closeRemark.ifBlank { if (order.status == "GROUPING") "等待活动成团" else "订单状态以服务端结果为准" },
                        color = AppColors.textSecondary,
                        style = AppTypography.hint
                    )
                }
                // The deadline countdown shows only while the final payment is pending. The width
                // is capped at 140dp so long text wraps instead of squeezing the status column.
                if (order.status == "FINAL_PAYMENT_PENDING") Text(
                    groupBuyRemaining(order.deadline, now),
                    color = AppColors.textGold,
                    style = AppTypography.assistLabel,
                    modifier = Modifier.widthIn(max = 140.dp).background(Color(0xFFFFF4C5), AppShapes.tag)
                        .padding(AppSpacing.tiny)
                )
            }
        }
        // Orders whose status this build does not recognise still render every other card, with
        // this notice added.
        if (!order.knownStatus) GroupBuyDetailCard { Text("订单状态暂不支持当前版本展示", style = AppTypography.body) }
        if (order.status == "FULFILLMENT_PENDING") {
            GroupBuyDetailCard {
                Row(horizontalArrangement = Arrangement.spacedBy(AppSpacing.small), verticalAlignment = Alignment.CenterVertically) {
                    CircularProgressIndicator(
                        Modifier.size(14.dp),
                        strokeWidth = 1.5.dp,
                        color = AppColors.actionGold
                    )
                    Text("已支付，等待门店接单", color = AppColors.actionGold, style = AppTypography.hint)
                }
            }
        }
        // The fulfillment card appears only when deliveryType is present and non-zero. For
        // example, null or 0 hides it, 1 shows express rows and 2 shows pickup-store rows.
        order.deliveryType?.takeIf { it != 0 }?.let {
            OrderFulfillmentCard {
                FulfillmentInfoRow("履约方式", groupBuyDeliveryLabel(it))
                if (order.deliveryType == 1 && order.shippingOptionName.isNotBlank()) FulfillmentInfoRow(
                    "快递方式",
                    order.shippingOptionName
                )
                // Receiver and address are joined with a space after dropping blank parts. If both
                // are blank the row is omitted rather than shown empty.
                listOf<String>(order.receiver, order.address).filterNot { part -> part.isBlank() }.joinToString(" ")
                    .takeIf { text -> text.isNotBlank() }?.let { FulfillmentInfoRow("收货/自提信息", it) }
                if (order.pickupDate.isNotBlank()) FulfillmentInfoRow("预约日期", order.pickupDate)
                // Only pickup orders, deliveryType 2, show the store rows. Their callback sends
                // Refresh.
                if (order.deliveryType == 2) PickupStoreRows(
                    state.pickupStore
                ) { send(GroupBuyV1Event.Refresh) }
                if (order.pickupCode.isNotBlank()) PickupVerificationCode("自提码", order.pickupCode, true)
                // The visible text is the tracking summary plus a "copy" hint, but a tap copies
                // trackingNumber, not the shown text.
                if (order.tracking.isNotBlank()) FulfillmentInfoRow(
                    "物流信息",
                    order.tracking + "  复制",
                    Modifier.clickable {
                        manager.setText(
                            AnnotatedString(
                                order.trackingNumber
                            )
                        )
                    }
                )
                // The tracking button is disabled while `state.busy` is set, so a second
                // OpenTracking cannot be sent during a pending request.
                if (order.trackingNumber.isNotBlank()) TextButton(
                    onClick = { send(GroupBuyV1Event.OpenTracking) },
                    enabled = !state.busy
                ) { Text("物流轨迹") }
            }
        }
        GroupBuyDetailCard(content = { GroupBuyProduct(order, false, false, true) })
        GroupBuyDetailCard("订单信息") {
            Row(
                Modifier.padding(vertical = AppSpacing.compact),
                Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    "购买数量",
                    Modifier.weight(1f),
                    color = AppColors.textSecondary,
                    style = AppTypography.body.copy(fontSize = 13.sp)
                )
                // Quantity is editable only when the order allows the "DEPOSIT_PAY" action. Each
                // step sends ChangeQuantity with the new value, and the stepper is disabled while
                // busy. Other orders show a fixed "n items" label.
                if (order.can("DEPOSIT_PAY")) GroupBuyCheckoutStepper(
                    order.quantity,
                    state.quantityLimit,
                    !state.busy
                ) { send(GroupBuyV1Event.ChangeQuantity(it)) } else Text(
                    "${order.quantity} 件",
                    style = AppTypography.body.copy(fontSize = 13.sp)
                )
            }
            GroupBuyDetailRow(order.priceLabel, "￥" + order.salePrice.ifBlank { "-" } + order.priceUnit, false)
            GroupBuyDetailRow("单件定金", "￥" + order.unitDeposit.ifBlank { "-" }, false)
            // Gram-based totals apply only to non-normal products. Confirmed weight appears only
            // after the server supplies it.
            if (!order.normalProduct) GroupBuyDetailRow("总克重", order.totalWeight.ifBlank { "-" } + "g", false)
            if (!order.normalProduct && order.actualTotalWeight.isNotBlank()) GroupBuyDetailRow(
                "已确认克重",
                "${order.actualTotalWeight}g",
                false
            )
        }
        GroupBuyDetailCard("资金信息") {
            GroupBuyDetailRow("定金应付", "￥" + order.deposit, false)
            GroupBuyDetailRow("定金实付", "￥" + order.depositPaid.ifBlank { "-" }, false)
            GroupBuyDetailRow("定金处理", order.depositDispositionName, false)
            // Total, final due and final paid rows appear only when their strings are non-blank,
            // so unset amounts are hidden rather than shown as "￥".
            if (order.amount.isNotBlank()) GroupBuyDetailRow("订单总额", "￥" + order.amount, false)
            if (order.finalDue.isNotBlank()) GroupBuyDetailRow("尾款应付", "￥" + order.finalDue, false)
            if (order.finalPaid.isNotBlank()) GroupBuyDetailRow("尾款实付", "￥" + order.finalPaid, false)
        }
        // The explanation card shows if either a reason or a remark exists, and its text prefers
        // the remark. Cancelled or refund statuses title it as a closing note, and all others as
        // an order note.
        if (order.closeReason.isNotBlank() || order.closeRemark.isNotBlank()) {
            GroupBuyDetailCard(if (order.status in listOf("CANCELLED", "REFUND_PENDING", "REFUNDED")) "关闭说明" else "订单说明") {
                Text(
                    order.closeRemark.ifBlank { order.closeReason },
                    style = AppTypography.body
                )
            }
        }
    }
}

/**
 * Card frame for the order page. The shadow is applied before clipping so it draws outside the
 * rounded shape. The caller's modifier comes after the background and before the fixed 13dp inner
 * padding, and `elevated = false` drops the shadow to none.
 */
@Composable
private fun GroupBuyDetailCard(
    title: String = "",
    modifier: Modifier = Modifier,
    dividedTitle: Boolean = true,
    elevated: Boolean = true,
    content: @Composable ColumnScope.() -> Unit
) {
    Column(
        Modifier.fillMaxWidth()
            .shadow(
                if (elevated) AppElevation.low else AppElevation.none,
                AppShapes.card,
                ambientColor = Color(0xFF5B4612).copy(alpha = 0.06f),
                spotColor = Color(0xFF5B4612).copy(alpha = 0.06f)
            )
            .clip(AppShapes.card).background(AppColors.surface).then(modifier).padding(13.dp),
        verticalArrangement = Arrangement.Top
    ) {
        if (title.isNotBlank()) {
            Text(title, style = AppTypography.sectionTitle.copy(fontSize = 14.5.sp))
            Spacer(Modifier.height(AppSpacing.small))
            // The divider under the title is optional via dividedTitle and is skipped entirely
            // when there is no title.
            if (dividedTitle) {
                HorizontalDivider(Modifier, thickness = AppBorders.divider, color = AppColors.border)
                Spacer(Modifier.height(7.dp))
            }
        }
        content()
    }
}

/**
 * Label/value row with the value right-aligned in the remaining width. The fulfillment variant
 * uses 12.5sp text, 7dp padding, a semi-bold value and a faint gold divider after the row, instead
 * of 13sp text and compact padding.
 */
@Composable
private fun GroupBuyDetailRow(label: String, value: String, fulfillment: Boolean = false) {
    val style = AppTypography.body.copy(fontSize = if (fulfillment) 12.5.sp else 13.sp)
    Row(
        Modifier.fillMaxWidth().padding(vertical = if (fulfillment) 7.dp else AppSpacing.compact),
        horizontalArrangement = Arrangement.spacedBy(AppSpacing.small),
        verticalAlignment = Alignment.Top
    ) {
        Text(label, color = AppColors.textSecondary, style = style)
        Text(
            value,
            fontWeight = if (fulfillment) FontWeight.SemiBold else FontWeight.Normal,
            textAlign = TextAlign.End,
            modifier = Modifier.weight(1f),
            style = style
        )
    }
    if (fulfillment) HorizontalDivider(
        Modifier,
        thickness = AppBorders.divider,
        color = AppColors.textGold.copy(alpha = 0.12f)
    )
}

/**
 * Minus/count/plus control that reports `value - 1` or `value + 1` and does no clamping itself;
 * bounds are enforced only by disabling buttons. With value 1 and maximum 3, minus is disabled and
 * plus emits 2. With maximum at or below value, plus is disabled.
 */
@Composable
fun GroupBuyStepper(value: Int, maximum: Int, enabled: Boolean, onChange: (Int) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        IconButton(onClick = { onChange(value - 1) }, enabled = enabled && value > 1) {
            Icon(
                Icons.Default.Remove,
                null
            )
        }
        Text(
            value.toString(),
            textAlign = TextAlign.Center,
            modifier = Modifier.widthIn(min = 40.dp),
            style = AppTypography.button
        )
        IconButton(onClick = { onChange(value + 1) }, enabled = enabled && value < maximum) {
            Icon(
                Icons.Default.Add,
                null
            )
        }
    }
}

/**
 * Maps the delivery code to its label: 1 express, 2 store pickup, 3 stored-material processing,
 * and any other code "-".
 */
fun groupBuyDeliveryLabel(delivery: Int) =
    when (delivery) {
        1 -> "快递配送"; 2 -> "门店自提"; 3 -> "存料加工"; else -> "-"
    }
