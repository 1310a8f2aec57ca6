/*
 * Shows shipment tracking for one order. LogisticsTrackingScreen loads tracking data and then the
 * order detail from OrderRepository, and picks a loading, error, empty or content view from
 * remembered state. LogisticsContent lays out a lazy list with three parts: a carrier banner with
 * a copy action, a vertical timeline of events and, when the order is known, a card for its first
 * item. Small pure helpers turn carrier names, tracking numbers, event locations and order
 * statuses into display text. Reloading works by bumping a counter that the loading effect is
 * keyed on, so the whole fetch sequence runs again.
 */
package com.garderex.userapp.feature.order

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.core.ui.AppTopBar
import com.garderex.userapp.core.ui.AppTopBarDefaults
import com.garderex.userapp.core.ui.CommonStatusContent
import com.garderex.userapp.core.ui.CommonStatusType
import com.garderex.userapp.core.ui.inferCommonStatusType
import com.garderex.userapp.core.ui.theme.AppBorders
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppShapes
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography
import com.garderex.userapp.domain.model.LogisticsEvent
import com.garderex.userapp.domain.model.LogisticsInfo
import com.garderex.userapp.domain.model.Order
import com.garderex.userapp.domain.model.OrderItem
import com.garderex.userapp.domain.model.OrderStatus
import com.garderex.userapp.domain.repository.OrderRepository
import com.garderex.userapp.navigation.AppRoutes
import org.jetbrains.compose.resources.painterResource
import userapp.shared.generated.resources.Res
import userapp.shared.generated.resources.figma_logistics_node_active_vector
import userapp.shared.generated.resources.figma_logistics_node_vector

/**
 * Shared palette for this screen. The two fixed grey values are used for body and secondary text,
 * and the rest come from AppColors.
 */
private val LogisticsGold = AppColors.actionGold
internal val LogisticsText = AppColors.textPrimary
private val LogisticsBody = Color(0xFF666666)
private val LogisticsSub = Color(0xFF999999)
private val LogisticsPageBg = AppColors.background

@Composable
fun LogisticsTrackingScreen(
    orderNo: String,
    orderRepository: OrderRepository,
    onBack: () -> Unit,
) {
    // State is held with remember, so it survives recomposition but starts fresh when the screen
    // leaves composition.
    var trackInfo by remember { mutableStateOf<LogisticsInfo?>(null) }
    var order by remember { mutableStateOf<Order?>(null) }
    var isLoading by remember { mutableStateOf(true) }
    var errorMessage by remember { mutableStateOf<String?>(null) }
    // Only the retry action increments this. Because it is a key of the LaunchedEffect below, each
    // increment cancels any running load and starts a new one.
    var reloadToken by remember { mutableIntStateOf(0) }

    // Reruns whenever orderNo changes or reloadToken is bumped. A restart cancels the previous
    // coroutine, so a stale load cannot finish after a newer one has started.
    LaunchedEffect(orderNo, reloadToken) {
        // Both flags are reset first so that a retry shows the spinner instead of the previous
        // error.
        isLoading = true
        errorMessage = null

        // Any non-success result clears trackInfo and sets an error, so the screen shows the retry
        // view. Only Error carries the server's message; the other branches use fixed text.
        when (val result = orderRepository.trackLogistics(orderNo)) {
            is ApiResult.Success -> trackInfo = result.data
            is ApiResult.Error -> {
                trackInfo = null
                if (trackInfo == null) errorMessage = result.message
            }
            is ApiResult.NetworkError -> {
                trackInfo = null
                if (trackInfo == null) errorMessage = "网络异常，请稍后重试"
            }
            else -> {
                trackInfo = null
                if (trackInfo == null) errorMessage = "物流信息加载失败"
            }
        }

        // The order detail is fetched after tracking, one call after the other. Any failure leaves
        // order null, which hides the product card without affecting the tracking view.
        order = (orderRepository.getOrderDetail(orderNo) as? ApiResult.Success)?.data
        // isLoading turns false only after both calls return, so the spinner covers the whole
        // sequence.
        isLoading = false
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(AppColors.surface)
            .statusBarsPadding(),
    ) {
        LogisticsHeader(
            pagePath = AppRoutes.logistics(orderNo),
            onBack = onBack,
        )
        Box(modifier = Modifier.fillMaxSize().background(LogisticsPageBg)) {
            // Branch order matters: loading wins over everything, then an error, then missing or
            // unavailable info. The content branch is reached only with a non-null trackInfo,
            // which is what makes the !! below hold.
            when {
                isLoading -> Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(28.dp),
                        color = LogisticsGold,
                    )
                }
                errorMessage != null -> LogisticsMessage(
                    message = errorMessage.orEmpty(),
                    actionLabel = "重新加载",
                    onAction = { reloadToken++ },
                )
                // isAvailable() returning false is treated the same as having no data, giving the
                // empty view with no retry button.
                trackInfo == null || trackInfo?.isAvailable == false -> LogisticsMessage(
                    message = "暂无物流详情",
                    actionLabel = null,
                    onAction = null,
                )
                else -> LogisticsContent(trackInfo!!, order)
            }
        }
    }
}

@Composable
private fun LogisticsHeader(
    pagePath: String,
    onBack: () -> Unit,
) {
    Column(modifier = Modifier.fillMaxWidth().background(AppColors.surface)) {
        AppTopBar(
            title = "物流详情",
            pagePath = pagePath,
            onBack = onBack,
            leadingContent = {},
            rightContent = {},
            layout = AppTopBarDefaults.standard44(
                titleFontSize = AppTypography.pageTitle.fontSize,
                titleFontWeight = FontWeight.Bold,
            ),
        )
        HorizontalDivider(thickness = AppBorders.divider, color = AppColors.divider)
    }
}

@Composable
fun LogisticsContent(
    info: LogisticsInfo,
    order: Order?,
    modifier: Modifier = Modifier,
) {
    // The copy lambda below captures this clipboard.
    val clipboard = LocalClipboardManager.current
    LazyColumn(
        modifier = modifier.fillMaxSize().background(LogisticsPageBg),
    ) {
        item {
            ShippingBanner(
                info = info,
                onCopy = {
                    if (info.trackingNo.isNotBlank()) {
                        // Copying does nothing when the tracking number is blank.
                        clipboard.setText(AnnotatedString(info.trackingNo))
                    }
                },
            )
        }
        item { TrackingTimeline(info.events) }
        // The product card appears only when the order loaded and has at least one item. It shows
        // that first item but counts quantity across all items; for example, items with qty 2 and
        // 3 give a total of 5.
        order?.items?.firstOrNull()?.let { firstItem ->
            item {
                ProductLogisticsCard(
                    item = firstItem,
                    totalQuantity = order.items.sumOf { it.qty },
                    status = order.status,
                )
            }
        }
    }
}

@Composable
private fun ShippingBanner(
    info: LogisticsInfo,
    onCopy: () -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth().background(AppColors.surface).padding(AppSpacing.large),
        horizontalArrangement = Arrangement.spacedBy(AppSpacing.medium),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Round badge showing the short label from carrierBadge, at most two characters for
        // unknown carriers.
        Box(
            modifier = Modifier.size(40.dp).clip(AppShapes.circle).background(Color(0xFFB22222)),
            contentAlignment = Alignment.Center,
        ) {
            Text(carrierBadge(info.carrier), color = Color.White, fontWeight = FontWeight.Bold, style = AppTypography.hint)
        }
        // weight(1f) lets the text column take the leftover width, so the copy button keeps its
        // size and long titles are ellipsized.
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(AppSpacing.tiny)) {
            Text(carrierTitle(info), color = LogisticsText, fontWeight = FontWeight.Bold, style = AppTypography.sectionTitle, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text("运单号：${info.trackingNo}", color = LogisticsBody, style = AppTypography.hint, maxLines = 1)
        }
        // Uses plainClick, so a tap triggers onCopy without any ripple.
        Box(
            modifier = Modifier
                .clip(AppShapes.largeCard)
                .border(AppBorders.standard, AppColors.outline, AppShapes.largeCard)
                .plainClick(onCopy)
                .padding(horizontal = AppSpacing.small, vertical = AppSpacing.tiny),
        ) {
            Text("复制", color = LogisticsBody, style = AppTypography.assistLabel)
        }
    }
}

@Composable
private fun TrackingTimeline(events: List<LogisticsEvent>) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(AppColors.surface)
            .padding(start = AppSpacing.large, top = AppSpacing.large, end = AppSpacing.large, bottom = 36.dp),
    ) {
        // An empty event list still renders the surface section, with a single placeholder line.
        if (events.isEmpty()) {
            Text("暂无物流轨迹", color = LogisticsSub, style = AppTypography.hint)
        } else {
            // The event at index 0 is drawn as the highlighted, active node. The list order from
            // LogisticsInfo is kept as it is.
            events.forEachIndexed { index, event ->
                TrackingEventRow(event = event, isFirst = index == 0, isLast = index == events.lastIndex)
            }
        }
    }
}

@Composable
private fun TrackingEventRow(
    event: LogisticsEvent,
    isFirst: Boolean,
    isLast: Boolean,
) {
    // IntrinsicSize.Min makes the row as tall as its text column. The fillMaxHeight rail beside it
    // then spans the whole entry, so connector lines from adjacent rows meet.
    Row(
        modifier = Modifier.fillMaxWidth().height(IntrinsicSize.Min),
        horizontalArrangement = Arrangement.spacedBy(AppSpacing.large),
        verticalAlignment = Alignment.Top,
    ) {
        Box(
            modifier = Modifier
                .width(16.dp)
                .fillMaxHeight()
                .drawBehind {
                    // The connector is split at the node: the segment above is skipped for the
                    // first row and the one below for the last, so the rail neither starts above
                    // the first node nor trails past the last. nodeY is 6dp for the first row and
                    // 4dp otherwise, half of the 12dp and 8dp icon heights set below.
                    val centerX = size.width / 2f
                    val nodeY = if (isFirst) 6.dp.toPx() else 4.dp.toPx()
                    if (!isFirst) drawLine(Color(0xFFEEEEEE), Offset(centerX, 0f), Offset(centerX, nodeY), strokeWidth = 2.dp.toPx())
                    if (!isLast) drawLine(Color(0xFFEEEEEE), Offset(centerX, nodeY), Offset(centerX, size.height), strokeWidth = 2.dp.toPx())
                },
            contentAlignment = Alignment.TopStart,
        ) {
            // The node image sits at the top of the 16dp rail, which matches the nodeY values used
            // for the connector split.
            Image(
                painter = painterResource(if (isFirst) Res.drawable.figma_logistics_node_active_vector else Res.drawable.figma_logistics_node_vector),
                contentDescription = null,
                modifier = Modifier
                    .width(16.dp)
                    .height(if (isFirst) 12.dp else 8.dp),
            )
        }
        // Bottom padding separates rows except after the last one. Because the padding is part of
        // the row height, the rail line continues through the gap.
        Column(
            modifier = Modifier.weight(1f).padding(bottom = if (isLast) AppSpacing.none else AppSpacing.large),
            verticalArrangement = Arrangement.spacedBy(AppSpacing.compact),
        ) {
            Text(
                text = eventDescription(event),
                color = if (isFirst) LogisticsText else LogisticsBody,
                lineHeight = AppTypography.hint.lineHeight,
                fontWeight = if (isFirst) FontWeight.Bold else FontWeight.Normal,
                style = AppTypography.hint,
            )
            // The time line is left out when displayTime is blank.
            if (event.displayTime.isNotBlank()) {
                Text(event.displayTime, color = LogisticsSub, lineHeight = AppTypography.assistLabel.lineHeight, style = AppTypography.assistLabel)
            }
        }
    }
}

@Composable
private fun ProductLogisticsCard(
    item: OrderItem,
    totalQuantity: Int,
    status: OrderStatus,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(AppColors.surface)
            .padding(AppSpacing.medium),
        horizontalArrangement = Arrangement.spacedBy(AppSpacing.medium),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Without an image URL, a muted 60dp placeholder keeps the text column in the same
        // position.
        if (item.image.isNotBlank()) {
            AsyncImage(
                model = item.image,
                contentDescription = item.name,
                modifier = Modifier.size(60.dp).clip(AppShapes.card),
                contentScale = ContentScale.Crop,
            )
        } else {
            Box(modifier = Modifier.size(60.dp).clip(AppShapes.card).background(AppColors.surfaceMuted))
        }
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(AppSpacing.tiny)) {
            Text(item.name, color = LogisticsText, fontWeight = FontWeight.Bold, style = AppTypography.body, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // Combines the status label from deliveryStatus with the summed quantity passed in
            // from LogisticsContent.
            Text("${deliveryStatus(status)}，共${totalQuantity}件商品", color = LogisticsBody, style = AppTypography.hint)
        }
    }
}

@Composable
private fun LogisticsMessage(
    message: String,
    actionLabel: String?,
    onAction: (() -> Unit)?,
) {
    // A null onAction signals the empty state: it forces type EMPTY and a fixed title and message,
    // ignoring the message argument. Otherwise the type is inferred from the message and the retry
    // callback is passed on.
    CommonStatusContent(
        type = if (onAction == null) CommonStatusType.EMPTY else inferCommonStatusType("物流加载失败", message),
        onAction = onAction,
        modifier = Modifier.fillMaxSize(),
        title = if (onAction == null) "暂无物流信息" else null,
        description = if (onAction == null) "订单暂时没有可展示的物流轨迹" else message,
        actionLabel = actionLabel,
    )
}

/**
 * A carrier name containing the first listed keyword gets that fixed label, and a blank name gets
 * a generic label. Anything else is cut to its first two characters, so a four-character name
 * shows only its first two.
 */
private fun carrierBadge(carrier: String): String = when {
    carrier.contains("顺丰") -> "顺丰"
    carrier.isBlank() -> "快递"
    else -> carrier.take(2)
}

/**
 * Falls back to whichever of carrier or tracking number is present. When both are present it reads
 * as carrier followed by the tracking number in parentheses.
 */
private fun carrierTitle(info: LogisticsInfo): String = when {
    info.carrier.isBlank() -> info.trackingNo
    info.trackingNo.isBlank() -> info.carrier
    else -> "${info.carrier} (${info.trackingNo})"
}

/**
 * Prefixes the trimmed location in brackets unless it is blank or already appears in the
 * description. For example, location " Hangzhou " with description "Arrived" gives
 * "【Hangzhou】Arrived", while "Arrived in Hangzhou" stays unchanged.
 */
private fun eventDescription(event: LogisticsEvent): String {
    val location = event.location?.trim().orEmpty()
    return if (location.isBlank() || event.description.contains(location)) {
        event.description
    } else {
        "【$location】${event.description}"
    }
}

/**
 * The when over OrderStatus is exhaustive with no else branch, so adding a status fails to compile
 * until it is mapped here. PENDING_REVIEW and COMPLETED share the same label.
 */
private fun deliveryStatus(status: OrderStatus): String = when (status) {
    OrderStatus.PENDING_PAYMENT -> "待付款"
    OrderStatus.PENDING_SHIPMENT -> "待发货"
    OrderStatus.SHIPPED -> "运输中"
    OrderStatus.PENDING_REVIEW -> "已交付"
    OrderStatus.COMPLETED -> "已交付"
    OrderStatus.REFUNDING -> "退款中"
    OrderStatus.CANCELLED -> "已取消"
}

/**
 * The interaction source is remembered so it stays stable across recompositions. Passing
 * indication = null removes the visual press feedback while keeping the click.
 */
@Composable
private fun Modifier.plainClick(onClick: () -> Unit): Modifier {
    val interactionSource = remember { MutableInteractionSource() }
    return clickable(indication = null, interactionSource = interactionSource, onClick = onClick)
}
