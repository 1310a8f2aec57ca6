/*
 * Renders the detail page for one group-buy order and routes every user action back through the
 * view model as an event. The screen collects the view model's UI state, sends a single Load
 * event, and listens on a separate effect stream for navigation and snackbar messages. The body
 * shows a spinner, a not-found message or the order content, depending on the state. The content
 * lays out a status banner, a product card and info sections, and adds a primary button only for
 * statuses 1, 4 and 6. The weight sheet opens and closes through the ShowWeights and HideWeights
 * events.
 */
package com.garderex.userapp.feature.groupbuy

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import coil3.compose.AsyncImage
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppShapes
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography
import com.garderex.userapp.domain.model.GroupBuyOrder
import com.garderex.userapp.domain.model.groupBuyExpressText
import com.garderex.userapp.domain.model.groupBuyOrderStatusText
import com.garderex.userapp.domain.model.groupBuyPayTypeText
import com.garderex.userapp.feature.order.ShipmentTrackingButton
import com.garderex.userapp.navigation.AppRoutes

@Composable
fun GroupBuyOrderDetailScreen(
    viewModel: GroupBuyOrderDetailViewModel,
    onBack: () -> Unit,
    onNavigateProduct: (Long) -> Unit,
    onNavigateFinalPayment: (Long) -> Unit,
    modifier: Modifier = Modifier
) {
    // Lifecycle-aware collection pauses while the screen is below the started state, so `state`
    // may lag until the screen is visible again.
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    val snackbarHostState = remember { SnackbarHostState() }
    val clipboard = LocalClipboardManager.current

    // The Unit key runs this once each time the screen enters composition. Recompositions never
    // resend Load, but leaving and re-entering composition does.
    LaunchedEffect(Unit) {
        viewModel.sendEvent(GroupBuyOrderDetailEvent.Load)
    }

    // Effects are collected in their own coroutine so collection never blocks the Load effect.
    // `showSnackbar` suspends until the message is dismissed, so a navigation effect emitted
    // behind it is handled only after the snackbar goes away.
    LaunchedEffect(Unit) {
        viewModel.effect.collect {
            when (it) {
                is GroupBuyOrderDetailEffect.NavigateProduct -> onNavigateProduct(it.activityId)
                is GroupBuyOrderDetailEffect.NavigateFinalPayment -> onNavigateFinalPayment(it.pinkId)
                is GroupBuyOrderDetailEffect.ShowError -> snackbarHostState.showSnackbar(it.message)
            }
        }
    }

    Box(modifier = modifier.fillMaxSize().background(GroupBg)) {
        Column(Modifier.fillMaxSize()) {
            // The header gets the route string for this order, built from the view model's orderId
            // rather than from the loaded order. It is therefore available while loading.
            GroupBuyHeader("团购订单详情", AppRoutes.groupBuyOrder(viewModel.orderId), onBack)

            // Branch order matters: `loading` wins even when an order from an earlier load is
            // still present. The content branch is reached only once loading is false and an order
            // exists.
            when {
                state.loading -> {
                    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator(color = GroupGold)
                    }
                }

                state.order == null -> {
                    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        Text("未找到订单信息", color = GroupHint, style = AppTypography.body)
                    }
                }

                else -> {
                    // `state` is a delegated property, so `state.order` cannot be smart-cast after
                    // the null check above. It is re-read with an elvis that skips the content if
                    // it is null.
                    val order = state.order ?: return@Column
                    GroupOrderDetailContent(
                        order = order,
                        onCopy = { clipboard.setText(AnnotatedString(it)) },
                        onWeights = { viewModel.sendEvent(GroupBuyOrderDetailEvent.ShowWeights) },
                        onPrimary = { viewModel.sendEvent(GroupBuyOrderDetailEvent.PrimaryAction) }
                    )
                }
            }
        }

        // Declared after the Column, so inside the Box the message host draws on top of the page
        // content, centred on screen.
        GroupMessageHost(
            hostState = snackbarHostState,
            modifier = Modifier.align(Alignment.Center)
        )
    }

    // Kept outside the Box and shown only when both the flag is set and an order is loaded. A true
    // flag with a null order renders nothing.
    if (state.showWeights) {
        state.order?.let { order ->
            GroupWeightSheet(
                order = order,
                onDismiss = { viewModel.sendEvent(GroupBuyOrderDetailEvent.HideWeights) }
            )
        }
    }
}

@Composable
private fun GroupOrderDetailContent(
    order: GroupBuyOrder,
    onCopy: (String) -> Unit,
    onWeights: () -> Unit,
    onPrimary: () -> Unit
) {
    // Statuses 1, 4 and 6 are the only ones with a primary action. The same flag enlarges the
    // list's bottom padding to 76.dp and adds the button as the last item.
    val primaryVisible = order.status == 1 || order.status == 4 || order.status == 6
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(
            start = AppSpacing.pageHorizontal,
            top = AppSpacing.pageVertical,
            end = AppSpacing.pageHorizontal,
            bottom = if (primaryVisible) 76.dp else AppSpacing.large
        ),
        verticalArrangement = Arrangement.spacedBy(AppSpacing.small)
    ) {
        item { GroupOrderStatusHero(order.status) }
        item {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(AppShapes.card)
                    .background(AppColors.surface),
                verticalArrangement = Arrangement.Top
            ) {
                // Only the first image is shown. With an empty list the model is null and the area
                // keeps its fixed 2.1 aspect ratio and background colour.
                AsyncImage(
                    model = order.images.firstOrNull(),
                    contentDescription = order.combinationName,
                    modifier = Modifier
                        .fillMaxWidth()
                        .aspectRatio(2.1f)
                        .background(Color(0xFFF2F2F2)),
                    contentScale = ContentScale.Crop
                )
                Column(Modifier.padding(AppSpacing.medium)) {
                    Text(
                        text = order.combinationName,
                        color = GroupText,
                        fontWeight = FontWeight.Bold,
                        style = AppTypography.pageTitle
                    )
                    // The attribute row is skipped entirely when there are no attributes.
                    // Otherwise at most three key/value tags are drawn.
                    if (order.productAttributes.isNotEmpty()) {
                        Spacer(Modifier.height(AppSpacing.small))
                        Row(horizontalArrangement = Arrangement.spacedBy(AppSpacing.compact), verticalAlignment = Alignment.Top) {
                            order.productAttributes.take(3).forEach { attr ->
                                Text(
                                    "${attr.key}：${attr.value}",
                                    modifier = Modifier
                                        .clip(AppShapes.tag)
                                        .background(Color(0x18C58003))
                                        .padding(horizontal = AppSpacing.compact, vertical = AppSpacing.tiny),
                                    color = GroupGoldDark,
                                    style = AppTypography.assistLabel
                                )
                            }
                        }
                    }
                    Spacer(Modifier.height(AppSpacing.medium))
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Bottom) {
                        Row(verticalAlignment = Alignment.Bottom) {
                            Text("¥${order.pink.totalWage}", color = GroupRed, fontWeight = FontWeight.Bold, style = AppTypography.keyData)
                            Text(" 拼团价", color = GroupHint, style = AppTypography.assistLabel)
                        }
                        // The comparison price is weight × originalLaborCost + additionalFee, with
                        // any unparsable field counted as 0. For example, weight "10", labour "20"
                        // and fee "5" give 205.0 before formatting. With no productAttrValue the
                        // text is empty and nothing is drawn.
                        val price = order.productAttrValue?.let {
                            val laborFee = (it.weight.toDoubleOrNull() ?: 0.0) * (it.originalLaborCost.toDoubleOrNull() ?: 0.0)
                            toMoneyText(laborFee + (it.additionalFee.toDoubleOrNull() ?: 0.0))
                        }.orEmpty()
                        if (price.isNotBlank()) Text("¥$price", color = GroupHint, style = AppTypography.hint)
                    }
                }
            }
        }
        item {
            GroupSection("拼团信息") {
                // Shown as joined over required, e.g. 3 joined of 5 gives "3/5人".
                GroupInfoRow("参团人数", "${order.joinedPeople}/${order.people}人")
                GroupInfoRow("开团时间", order.addTimeMs.toGroupDateTime())
                GroupInfoRow("截团时间", order.stopTimeMs.toGroupDateTime())
            }
        }
        item {
            GroupSection("订单信息") {
                CopyableInfoRow("订单编号", order.orderId, onCopy)
                // The order's pay type falls back to the earnest pay type when it is blank.
                GroupInfoRow("支付方式", groupBuyPayTypeText(order.payType.ifBlank { order.earnestPayType }))
                // The shipping rows that follow are each added only when their value is present: a
                // non-blank address, a positive express way code and a non-blank tracking number.
                if (order.pink.expressAddress.isNotBlank()) {
                    GroupInfoRow("收货信息", order.pink.expressAddress)
                }
                if (order.pink.expressWay > 0) {
                    GroupInfoRow("快递方式", groupBuyExpressText(order.pink.expressWay))
                }
                if (order.pink.trackingNumber.isNotBlank()) {
                    CopyableInfoRow("快递单号", order.pink.trackingNumber, onCopy)
                }
                // The tracking button is always placed, with the fixed type "PINK" and the pink
                // id, even when the tracking number is blank.
                ShipmentTrackingButton("PINK", order.pink.id.toString(), order.pink.trackingNumber)
            }
        }
        item {
            GroupSection("金额明细") {
                GroupInfoRow("定金金额", "¥${order.earnest}", GroupRed)
                GroupInfoRow("定金支付方式", groupBuyPayTypeText(order.earnestPayType))
                GroupInfoRow("默认克重", "${order.defaultWeight}g")
                // Actual weight falls back to the pink's weight when the order's own value is
                // blank. Tapping the row calls onWeights, which opens the weight sheet via the
                // view model.
                GroupInfoRow("实际总克重（点击查看明细）", "${order.actualWeight.ifBlank { order.pink.actualWeight }}g", GroupGoldDark, onWeights)
                GroupInfoRow("数量", order.purchaseQuantity.toString())
                GroupInfoRow("工费元/g", "${order.pink.wage}元/g")
                // Fee rows appear only when the string parses to a value above zero. An unparsable
                // value counts as 0 and hides the row.
                if ((order.pink.totalWage.toDoubleOrNull() ?: 0.0) > 0.0) GroupInfoRow("工费", "${order.pink.totalWage}元")
                if ((order.pink.expressFee.toDoubleOrNull() ?: 0.0) > 0.0) GroupInfoRow("邮费", "${order.pink.expressFee}元")
                if ((order.additionalFee.toDoubleOrNull() ?: 0.0) > 0.0) {
                    GroupInfoRow("附加费", "${order.additionalFee}元")
                    // The total additional fee is the per-item fee times the quantity, e.g. "2.5"
                    // × 4 gives 10.0 before formatting.
                    GroupInfoRow("总附加费", "${toMoneyText((order.additionalFee.toDoubleOrNull() ?: 0.0) * order.purchaseQuantity)}元")
                }
                GroupInfoRow("商品支付方式", groupBuyPayTypeText(order.pink.payType))
                GroupInfoRow("合计", "${order.pink.totalPrice}元", GroupRed)
            }
        }
        if (primaryVisible) {
            item {
                GroupSubmitButton(
                    text = when (order.status) {
                        4 -> "前往确认"
                        6 -> "去填写订单"
                        else -> "查看拼团详情"
                    },
                    modifier = Modifier.fillMaxWidth(),
                    onClick = onPrimary
                )
            }
        }
    }
}

@Composable
private fun GroupOrderStatusHero(status: Int) {
    // Unknown status codes fall back to the same colour as status 1 and to a generic description.
    val color = when (status) {
        1 -> GroupRed
        2 -> Color(0xFF45A75A)
        3 -> Color(0xFF888888)
        4 -> Color(0xFFF58621)
        5 -> Color(0xFF3787E8)
        6 -> GroupGoldDark
        else -> GroupRed
    }
    val desc = when (status) {
        1 -> "正在等待其他团友加入"
        2 -> "订单已完成，感谢您的参与"
        3 -> "本次团购未在规定时间内成团"
        4 -> "请确认克重、地址和快递方式"
        5 -> "商家正在为您准备商品"
        6 -> "团购已成功，请完成商品尾款"
        else -> "请关注订单最新动态"
    }
    // The banner fades from 0.9 to 0.68 alpha of the status colour across its width.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(AppShapes.card)
            .background(Brush.horizontalGradient(listOf(color.copy(alpha = 0.9f), color.copy(alpha = 0.68f))))
            .padding(horizontal = AppSpacing.large, vertical = AppSpacing.large)
    ) {
        Text(groupBuyOrderStatusText(status), color = Color.White, fontWeight = FontWeight.Bold, style = AppTypography.keyData)
        Spacer(Modifier.height(AppSpacing.tiny))
        Text(desc, color = Color.White.copy(alpha = 0.9f), style = AppTypography.hint)
    }
}

@Composable
private fun CopyableInfoRow(label: String, value: String, onCopy: (String) -> Unit) {
    // The label sits on the left and the value plus copy tag on the right, pushed apart by
    // SpaceBetween.
    Row(Modifier.fillMaxWidth().padding(vertical = AppSpacing.compact), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
        Text(label, color = GroupHint, style = AppTypography.hint)
        Row(verticalAlignment = Alignment.CenterVertically) {
            // A blank value is displayed as "--", but the copy tag still passes the raw value, so
            // copying a blank field copies an empty string.
            Text(value.ifBlank { "--" }, color = GroupText, style = AppTypography.body)
            // A Spacer given only horizontal padding acts as a fixed gap of twice AppSpacing.micro
            // between the value and the tag.
            Spacer(Modifier.padding(horizontal = AppSpacing.micro))
            // Clipping comes before the background and padding so the tinted fill follows the tag
            // shape. The click handler is attached after the padding, so the padded area is
            // tappable.
            Text(
                text = "复制",
                modifier = Modifier
                    .clip(AppShapes.tag)
                    .background(Color(0x16C58003))
                    .padding(horizontal = AppSpacing.tiny, vertical = AppSpacing.micro)
                    .noRippleClickable { onCopy(value) },
                color = GroupGoldDark,
                style = AppTypography.assistLabel
            )
        }
    }
}
