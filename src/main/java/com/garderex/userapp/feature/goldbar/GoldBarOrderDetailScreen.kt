/*
 * Shows the detail page for one gold bar order. The first composable reads the view model's UI
 * state and one-shot effects, turns a possibly null detail into plain display values with
 * defaults, and passes them to the stateless overload. The stateless overload shows a spinner, an
 * error with retry, or the scrolling cards: order info, pickup fulfilment, products, amounts and
 * invoices. It also holds the invoice preview state. Private helpers below draw the cards, rows
 * and buttons and format money, weight and status codes into display text.
 */
package com.garderex.userapp.feature.goldbar

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import com.garderex.userapp.core.ui.AppTopBar
import com.garderex.userapp.core.ui.ZoomableImagePreviewDialog
import com.garderex.userapp.core.ui.theme.AppBorders
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppShapes
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography
import com.garderex.userapp.domain.model.GoldBarOrderDetail
import com.garderex.userapp.domain.model.GoldBarOrderLine
import com.garderex.userapp.feature.order.FulfillmentInfoRow
import com.garderex.userapp.feature.order.OrderFulfillmentCard
import com.garderex.userapp.feature.order.PickupStoreInfo
import com.garderex.userapp.feature.order.PickupStoreRows
import com.garderex.userapp.feature.order.PickupVerificationCode
import com.garderex.userapp.feature.order.ShipmentTrackingButton
import com.garderex.userapp.feature.order.parseGoldInvoiceUrls
import com.garderex.userapp.navigation.AppRoutes
import kotlinx.coroutines.delay

/**
 * Local aliases for theme colours, so the composables below share one palette.
 */
private val PageBg = AppColors.background
private val CardBg = AppColors.surface
private val Gold = AppColors.actionGold
private val PriceRed = AppColors.price

private val TextDark = AppColors.textPrimary
private val TextGray = AppColors.textHint
private val TextValue = AppColors.textBody
private val ImgBg = AppColors.surfaceMuted

/** 金条订单详情。 */
@Composable
fun GoldBarOrderDetailScreen(
    viewModel: GoldBarOrderDetailViewModel,
    onBack: () -> Unit = {},
) {
    // Recomposes whenever the view model publishes a new state; every field below reads from this
    // snapshot.
    val state by viewModel.uiState.collectAsState()

    // Holds the text of the toast shown now; null means no toast is visible.
    val toastMessage = remember { mutableStateOf<String?>(null) }
    // Keyed on Unit, so effects are collected once for as long as this screen is in the
    // composition. Each effect just replaces the current toast text.
    LaunchedEffect(Unit) {
        viewModel.effect.collect(ToastEffectCollector(toastMessage))
    }
    // Keyed on the message itself, so a new, different message restarts the timer. An identical
    // message arriving while one is shown leaves the key unchanged and does not extend it.
    LaunchedEffect(toastMessage.value) {
        if (toastMessage.value != null) {
            // Waits 1800 ms, about 1.8 seconds, before clearing the toast.
            delay(1800)
            toastMessage.value = null
        }
    }

    // Null until the detail has loaded, so every field below falls back to an empty string, zero
    // or a default code.
    val d = state.detail

    // Delivery type falls back to 1 (express), and both money strings go through the same
    // formatter as the amounts card. An empty or missing item list becomes one placeholder line
    // named "-" that carries the order's metal type and total weight with quantity 1, so the
    // products card is never empty.
    GoldBarOrderDetailScreen(
        onBack = onBack,
        orderNo = d?.orderNo.orEmpty(),
        statusText = d.displayStatus(),
        createTime = d?.createTime.orEmpty(),
        phone = d?.phone.orEmpty(),
        deliveryType = d?.deliveryType ?: 1,
        expressCompany = d?.expressCompany.orEmpty(),
        expressNo = d?.expressNo.orEmpty(),
        pickupCode = d?.pickupCode.orEmpty(),
        payAmount = fmtMoney(d?.payAmount ?: 0.0),
        realTimePrice = fmtMoney(d?.realTimePrice ?: 0.0),
        laborAmount = d?.laborAmount ?: 0.0,
        extraFee = d?.extraFee ?: 0.0,
        items = d?.items?.takeIf { it.isNotEmpty() } ?: listOf(
            GoldBarOrderLine(
                productName = "-",
                productImage = "",
                metalType = d?.metalType ?: 1,
                weight = d?.totalWeight ?: 0.0,
                quantity = 1,
                laborFee = 0.0,
                extraFee = 0.0,
            ),
        ),
        loading = state.loading,
        error = state.error.orEmpty(),
        onRetry = { viewModel.sendEvent(GoldBarOrderDetailEvent.Retry) },
        receiverName = d?.receiverName.orEmpty(),
        receiverPhone = d?.receiverPhone.orEmpty(),
        pickupReservationDate = d?.pickupReservationDate.orEmpty(),
        pickupStore = state.pickupStore,
        shippingFee = d?.shippingFee ?: 0.0,
        // 发票仅在已完成（status == 3）时展示
        invoice = d?.invoice?.takeIf { d.status == 3 }.orEmpty(),
    )

    // The toast is drawn only while a message is set. It is centred in a full-size box so it does
    // not take part in the page's column layout.
    toastMessage.value?.let {
        androidx.compose.foundation.layout.Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center,
        ) {
            androidx.compose.foundation.layout.Box(
                modifier = Modifier
                    .clip(AppShapes.card)
                    .background(androidx.compose.ui.graphics.Color(0xCC000000))
                    .padding(horizontal = AppSpacing.large, vertical = AppSpacing.small),
                contentAlignment = Alignment.TopStart,
            ) {
                Text(
                    text = it,
                    color = androidx.compose.ui.graphics.Color.White,
                    style = AppTypography.body,
                )
            }
        }
    }
}

/** 无 ViewModel 的纯展示。 */
@Composable
fun GoldBarOrderDetailScreen(
    onBack: () -> Unit = {},
    orderNo: String = "",
    statusText: String = "待付款",
    createTime: String = "",
    phone: String = "",
    deliveryType: Int = 1,
    expressCompany: String = "",
    expressNo: String = "",
    pickupCode: String = "",
    payAmount: String = "0.00",
    realTimePrice: String = "0.00",
    laborAmount: Double = 0.0,
    extraFee: Double = 0.0,
    items: List<GoldBarOrderLine> = emptyList(),
    loading: Boolean = false,
    error: String = "",
    onRetry: () -> Unit = {},
    receiverName: String = "",
    receiverPhone: String = "",
    pickupReservationDate: String = "",
    pickupStore: PickupStoreInfo = PickupStoreInfo(),
    shippingFee: Double = 0.0,
    invoice: String = "",
) {
    // Used by the copy action on the tracking number row.
    val clipboard = LocalClipboardManager.current
    // Parsed again only when the invoice string changes; with an empty string the invoice card is
    // shown only if this list is non-empty.
    val invoiceUrls = remember(invoice) { parseGoldInvoiceUrls(invoice) }
    // Keyed on the invoice so a new invoice string resets the preview to closed and an old index
    // cannot point into a new URL list.
    val previewIndex = remember(invoice) { mutableStateOf<Int?>(null) }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(PageBg)
            .testTag("gold_bar_order_detail_screen"),
    ) {
        // The top bar gets a route key built from the order number.
        AppTopBar(title = "金条订单详情", pagePath = AppRoutes.goldBarOrderDetail(orderNo), onBack = onBack)
        // Loading takes priority over an error, and an error shows only when its text is not
        // blank. Each branch uses weight 1 to fill the height below the top bar.
        when { loading -> Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
            CircularProgressIndicator(color = Gold)
        }
            error.isNotBlank() -> Box(
                Modifier.weight(1f).fillMaxWidth(),
                contentAlignment = Alignment.Center,
            ) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(error, color = TextGray, style = AppTypography.body)
                    Spacer(Modifier.height(AppSpacing.medium))
                    // Retry goes back through the caller's onRetry, which the stateful overload
                    // turns into a Retry event.
                    GoldDetailButton("重新加载", filled = true, onClick = onRetry)
                }
            }
            else -> Column(
                modifier = Modifier
                    .weight(1f)
                    .verticalScroll(rememberScrollState())
                    .navigationBarsPadding()
                    .padding(horizontal = AppSpacing.pageHorizontal, vertical = AppSpacing.pageVertical),
                verticalArrangement = Arrangement.spacedBy(AppSpacing.cardGap),
            ) {
                // 订单信息
                DetailCard("订单信息") {
                    InfoRow("订单号", orderNo)
                    InfoRow("订单状态", statusText, valueColor = PriceRed)
                    InfoRow("下单时间", createTime)
                    InfoRow("手机号", phone)
                    // Type 2 (store pickup) skips this row because its own fulfilment card states
                    // the method. Type 1 shows express delivery, 3 shows stored-material
                    // processing, and any other code shows "-".
                    if (deliveryType != 2) {
                        InfoRow(
                            "配送方式",
                            when (deliveryType) {
                                1 -> "快递配送"
                                3 -> "存料加工"
                                else -> "-"
                            },
                        )
                    }
                    // Express details only: company, tracking number and the tracking button.
                    if (deliveryType == 1) {
                        InfoRow("快递方式", expressCompany)
                        // The copy action appears only when there is a number to copy; otherwise a
                        // plain "-" row is shown.
                        if (expressNo.isNotBlank()) {
                            InfoRow(
                                "快递单号",
                                expressNo,
                                actionText = "复制",
                                actionColor = Gold,
                                onActionClick = { clipboard.setText(AnnotatedString(expressNo)) },
                            )
                        } else {
                            InfoRow("快递单号", "-")
                        }
                        // Receives the tracking number even when it is blank.
                        ShipmentTrackingButton(
                            business = "GOLD_BAR",
                            orderKey = orderNo,
                            shipment = expressNo,
                        )
                    }
                }
                if (deliveryType == 2) {
                    OrderFulfillmentCard {
                        FulfillmentInfoRow("履约方式", "门店自提")
                        // Joins only the non-blank parts, so ("Li", "") gives "Li" and two blanks
                        // give "", which hides the row.
                        val name = listOf(receiverName, receiverPhone).filter { it.isNotBlank() }.joinToString(" ")
                        if (name.isNotBlank()) FulfillmentInfoRow("自提人信息", name)
                        if (pickupReservationDate.isNotBlank()) {
                            FulfillmentInfoRow("预约日期", pickupReservationDate)
                        }
                        PickupStoreRows(info = pickupStore, onRetry = onRetry)
                        // A blank code shows a "no code yet" placeholder, and copying is turned
                        // off in every case.
                        PickupVerificationCode(
                            label = "自提核销码",
                            code = pickupCode.ifBlank { "暂无核销码" },
                        )
                    }
                }
                // 商品信息
                DetailCard("商品信息") {
                    // A divider with spacing goes before every item except the first, so it only
                    // separates items.
                    items.forEachIndexed { index, item ->
                        if (index > 0) {
                            Spacer(Modifier.height(AppSpacing.small))
                            Box(Modifier.fillMaxWidth().height(AppBorders.divider).background(AppColors.divider))
                            Spacer(Modifier.height(AppSpacing.small))
                        }
                        GoldBarOrderProductItem(item)
                    }
                }
                DetailCard("订单金额") {
                    // Pay amount and gold price arrive already formatted. Labour, extra and
                    // shipping fees are formatted here from doubles.
                    InfoRow("应付金额", "¥$payAmount", valueColor = PriceRed, bold = true)
                    InfoRow("实时金价", "${realTimePrice}元/g")
                    InfoRow("总工费", "${fmtMoney(laborAmount)}元")
                    InfoRow("总附加费", "${fmtMoney(extraFee)}元")
                    InfoRow("运费", "¥${fmtMoney(shippingFee)}")
                }
                if (invoiceUrls.isNotEmpty()) {
                    DetailCard("发票") {
                        // Each image opens the zoom preview at its own index; contentDescription
                        // numbers them from 1.
                        invoiceUrls.forEachIndexed { index, url ->
                            AsyncImage(
                                model = url,
                                contentDescription = "发票 ${index + 1}",
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .heightIn(min = 120.dp)
                                    .clickable { previewIndex.value = index },
                                contentScale = ContentScale.FillWidth,
                            )
                        }
                    }
                }
            }
        }
    }
    // The preview shows only while an index is set, and dismissing it clears the index again.
    previewIndex.value?.let { startIndex ->
        ZoomableImagePreviewDialog(
            images = invoiceUrls,
            initialPage = startIndex,
            onDismiss = { previewIndex.value = null },
        )
    }
}

/**
 * Draws one product line: thumbnail on the left, then name, weight, quantity, and labour and extra
 * fees only when they are above zero.
 */
@Composable
private fun GoldBarOrderProductItem(item: GoldBarOrderLine) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // A blank image path is passed as null instead of an empty string, so only the muted
        // background shows in the 58 dp box.
        AsyncImage(
            model = item.productImage.takeIf { it.isNotBlank() },
            contentDescription = null,
            modifier = Modifier
                .size(58.dp)
                .clip(AppShapes.image)
                .background(ImgBg),
            contentScale = ContentScale.Crop,
        )
        // The text column takes weight 1, so it fills the width left after the fixed-size
        // thumbnail.
        Spacer(Modifier.width(AppSpacing.small))
        Column(Modifier.weight(1f)) {
            Text(
                text = item.productName.ifBlank { "-" },
                color = TextDark,
                style = AppTypography.body,
                maxLines = 2,
            )
            Spacer(Modifier.height(AppSpacing.tiny))
            // Uses the preformatted totalWeightText when present; otherwise it formats the raw
            // weight with fmtWeight.
            Text(
                "总克重：${item.totalWeightText ?: fmtWeight(item.weight)}g",
                color = TextGray,
                style = AppTypography.hint,
            )
            Text("数量：${item.quantity}件", color = TextGray, style = AppTypography.hint)
            if (item.laborFee > 0) {
                Text("工费：${fmtMoney(item.laborFee)}元", color = TextGray, style = AppTypography.hint)
            }
            if (item.extraFee > 0) {
                Text("附加费：${fmtMoney(item.extraFee)}元", color = TextGray, style = AppTypography.hint)
            }
        }
    }
}

/**
 * A rounded card with padding. The title line and its spacer are added only when a title is given.
 */
@Composable
private fun DetailCard(title: String? = null, content: @Composable () -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(AppShapes.largeCard)
            .background(CardBg)
            .padding(AppSpacing.large),
    ) {
        if (title != null) {
            Text(title, color = TextDark, fontWeight = FontWeight.Bold, style = AppTypography.sectionTitle)
            Spacer(Modifier.height(AppSpacing.small))
        }
        content()
    }
}

/**
 * One label and value row: the label takes 30% of the width and the value 70%, aligned right. An
 * optional tappable action sits after the value.
 */
@Composable
private fun InfoRow(
    label: String,
    value: String,
    valueColor: Color = TextValue,
    bold: Boolean = false,
    actionText: String? = null,
    actionColor: Color = Gold,
    onActionClick: () -> Unit = {},
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = AppSpacing.tiny),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top,
    ) {
        Text(
            label,
            modifier = Modifier.weight(0.3f),
            color = TextGray,
            style = AppTypography.hint,
        )
        Row(
            modifier = Modifier
                .weight(0.7f)
                .padding(start = AppSpacing.small),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A blank value shows "-", so empty fields never leave a gap.
            Text(
                value.ifBlank { "-" },
                modifier = Modifier.weight(1f),
                color = valueColor,
                fontWeight = if (bold) FontWeight.Bold else FontWeight.Normal,
                textAlign = TextAlign.End,
                style = AppTypography.body,
            )
            // The action is drawn only when actionText is not null; the colour and click handler
            // are ignored otherwise.
            if (actionText != null) {
                Spacer(Modifier.width(AppSpacing.compact))
                Text(
                    actionText,
                    modifier = Modifier.noRippleClickable(onActionClick),
                    color = actionColor,
                    style = AppTypography.hint,
                )
            }
        }
    }
}

/**
 * A pill button: filled gives a gold background with no border, and outlined gives a transparent
 * background with a border. The test tag is applied only when one is given.
 */
@Composable
private fun GoldDetailButton(
    text: String,
    filled: Boolean,
    testTag: String? = null,
    onClick: () -> Unit,
) {
    // Clip comes before background so the fill takes the pill shape. Clickable comes before
    // padding so the padded area also takes taps.
    Box(
        modifier = Modifier
            .heightIn(min = 32.dp)
            .clip(AppShapes.pill)
            .background(if (filled) Gold else Color.Transparent)
            .then(
                if (filled) {
                    Modifier
                } else {
                    Modifier.border(
                        width = AppBorders.standard,
                        color = androidx.compose.ui.graphics.Color(0xFFDDDDDD),
                        shape = AppShapes.pill,
                    )
                },
            )
            .then(if (testTag != null) Modifier.testTag(testTag) else Modifier)
            .noRippleClickable(onClick)
            .padding(horizontal = AppSpacing.large),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = text,
            color = if (filled) TextDark else TextGray,
            fontWeight = if (filled) FontWeight.Medium else FontWeight.Normal,
            style = AppTypography.compactAction,
        )
    }
}

/**
 * Uses the same formatting as formatGoldOrderMoney.
 */
private fun fmtMoney(v: Double): String = formatGoldOrderMoney(v)

/**
 * Whole numbers print with no decimals, so 5.0 gives "5". Other values drop trailing zeros, so
 * 2.50 gives "2.5".
 */
private fun fmtWeight(w: Double): String {
    val l = w.toLong()
    // The whole-number branch comes first because trimming zeros from "10.0" would give "1".
    return if (w == l.toDouble()) l.toString() else w.toString().trimEnd('0').trimEnd('.')
}

/**
 * A null detail gives an empty status. Otherwise the server's statusName wins, and the numeric
 * code is mapped only when that name is blank; a blank name with status 5 gives the
 * awaiting-pickup text.
 */
private fun GoldBarOrderDetail?.displayStatus(): String {
    val detail = this ?: return ""
    return detail.statusName.ifBlank { statusText(detail.status) }
}

/**
 * Codes without a case here, such as 8 or 9, show "-".
 */
private fun statusText(status: Int): String = when (status) {
    0 -> "待付款"
    1 -> "待发货"
    2 -> "待收货"
    3 -> "已完成"
    4 -> "已取消"
    5 -> "待自提"
    6 -> "退货退款"
    7 -> "已锁价"
    10 -> "待审核"
    11 -> "已驳回"
    else -> "-"
}

/** 无涟漪点击。 */
@Composable
private fun Modifier.noRippleClickable(onClick: () -> Unit): Modifier {
    // Remembered so the same interaction source lives across recompositions. A null indication
    // then draws no ripple on tap.
    val interaction = remember { MutableInteractionSource() }
    return this.clickable(
        interactionSource = interaction,
        indication = null,
        onClick = onClick,
    )
}
