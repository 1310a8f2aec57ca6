/*
 * Renders a physical-metal price board with a market status ribbon, a scrollable table of
 * buy-back, sell and high/low prices, a footer with a customer-service link, and a pinned
 * buy/recycle bar. GoldBoardScreen collects the view model's state, sends Load when it enters
 * composition, and turns chart requests into HideChart or SelectChart events. GoldBoardContent
 * keeps the expanded row name as its own saveable state. An effect reports every change of that
 * name through onChart, so the view model only hears about it after the UI has changed.
 * buildBoardRows always yields three fixed rows, so the table keeps its shape even before data
 * arrives.
 */
package com.garderex.userapp.feature.goldboard

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.garderex.userapp.core.ui.AppTopBar
import com.garderex.userapp.core.ui.AppTopBarDefaults
import com.garderex.userapp.core.ui.theme.AppBorders
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppShapes
import com.garderex.userapp.core.ui.theme.AppSizes
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography
import com.garderex.userapp.domain.model.BoardRow
import com.garderex.userapp.domain.model.MetalType

import org.jetbrains.compose.resources.painterResource

import userapp.shared.generated.resources.Res
import userapp.shared.generated.resources.figma_order_chevron_vector
import userapp.shared.generated.resources.figma_settings_service_vector

/**
 * Starting value for the expanded row name. Rows are matched by displayed name, so this opens the
 * gold row only when that row's name is this exact text, either from the data or from the fallback
 * in buildBoardRows.
 */
private const val GOLD_NAME = "黄金"

/**
 * Palette for this screen: theme colours plus a few fixed ARGB values used only here.
 */
private val TextPrimary = AppColors.textPrimary
private val TextSecondary = AppColors.textSecondary
private val TextMuted = Color(0xFF7E849A)
private val Divider = Color(0xFFEAECF0)
private val PriceGold = AppColors.textGold
private val PriceRed = AppColors.price
private val PriceGreen = Color(0xFF27AE60)
private val TradingGreen = Color(0xFF2ECC71)
private val BrandYellow = AppColors.actionGold
private val SoftBackground = Color(0xFFF8F9FC)

@Composable
fun GoldBoardScreen(
    viewModel: GoldBoardViewModel,
    onBack: () -> Unit = {},
    onBuy: () -> Unit = {},
    onRecycle: () -> Unit = {},
    onCustomerService: () -> Unit = {},
) {
    // Collection pauses while the lifecycle is below STARTED, so the board does not recompose in
    // the background.
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    // Keyed on the view model, so Load is sent each time the screen enters composition and again
    // if a different view model instance is passed; nothing needs undoing on dispose.
    DisposableEffect(viewModel) {
        viewModel.sendEvent(GoldBoardEvent.Load)
        onDispose {}
    }
    // Remembered per view model so the lambda keeps its identity across recompositions. A blank
    // metal maps to HideChart, and any other value maps to SelectChart with the given period.
    GoldBoardContent(
        state = state,
        onChart = remember(viewModel) {
            { metal, period -> viewModel.sendEvent(if (metal.isBlank()) GoldBoardEvent.HideChart else GoldBoardEvent.SelectChart(metal, period)) }
        },
        onBack = onBack,
        onBuy = onBuy,
        onRecycle = onRecycle,
        onCustomerService = onCustomerService,
    )
}

@Composable
fun GoldBoardContent(
    state: GoldBoardState,
    onChart: (metal: String, period: String) -> Unit = { _, _ -> },
    onBack: () -> Unit = {},
    onBuy: () -> Unit = {},
    onRecycle: () -> Unit = {},
    onCustomerService: () -> Unit = {},
) {
    // VIP rows win; SVIP rows are used only when the VIP list is empty. If both are empty, three
    // placeholder rows full of dashes still appear.
    val rows = buildBoardRows(state.vipRows.ifEmpty { state.svipRows })
    // Saveable, so the expanded row survives configuration changes; gold starts expanded.
    var expandedName by rememberSaveable { mutableStateOf(GOLD_NAME) }

    // A blank name means no chart is expanded.
    LaunchedEffect(expandedName) {
        // Keyed only on expandedName, so this runs on first composition and on each expansion
        // change, but not when state.chartPeriod changes alone; it sends whatever period is
        // current then. For example, tapping an open gold row sets the name to "", which sends
        // onChart("", period) and so HideChart.
        onChart(if (expandedName.isBlank()) "" else boardMetalKey(expandedName), state.chartPeriod)
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(AppColors.surface),
    ) {
        Column(modifier = Modifier.fillMaxSize()) {
            GoldBoardTopBar(onBack = onBack)
            MarketStatusRibbon(
                timestamp = state.quoteTimestampText,
                isOpen = state.isOpen,
            )
            // weight(1f) gives this column all height between the ribbon and the bottom bar, so
            // only the table scrolls while the bar stays pinned.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState()),
            ) {
                MarketTableHeader()
                rows.forEach { row ->
                    val expanded = expandedName == row.name
                    // The click toggles through expandedMetalAfterClick: tapping the open row
                    // collapses it, and tapping another row moves the expansion there. Rows that
                    // share a name would expand together.
                    MarketPriceRow(
                        row = row,
                        expanded = expanded,
                        onClick = { expandedName = expandedMetalAfterClick(expandedName, row.name) },
                    )
                    if (expanded) {
                        // Gets the same onChart callback, so requests from the chart go through
                        // the same blank-to-HideChart mapping.
                        RealMarketChartSection(
                            name = row.name,
                            state = state,
                            onChart = onChart,
                        )
                    }
                }
                FooterActions(onCustomerService = onCustomerService)
            }
            // state.canTrade disables both buttons at once.
            BottomActionBar(
                onBuy = onBuy,
                onRecycle = onRecycle,
                enabled = state.canTrade,
            )
        }
    }
}

@Composable
private fun GoldBoardTopBar(onBack: () -> Unit) {
    AppTopBar(
        title = "实物金价",
        pagePath = "gold_board",
        modifier = Modifier.testTag("gold_board"),
        onBack = onBack,
        colors = AppTopBarDefaults.colors(containerColor = Color.White),
        contentHeight = 52.dp,
        leftSlotWidth = 56.dp,
        rightSlotWidth = 56.dp,
    )
}

@Composable
private fun MarketStatusRibbon(timestamp: String, isOpen: Boolean?) {
    // isOpen has three states; when it is null, the timestamp decides the text. A blank timestamp
    // means the quotes are still loading, and a present one means the quotes have arrived but the
    // trading status is unknown.
    val statusText = when (isOpen) {
        true -> "交易中"
        false -> "休市"
        null -> if (timestamp.isBlank()) "行情加载中" else "交易状态待确认"
    }
    // Green only when the market is known to be open; closed and unknown both use the muted
    // colour.
    val statusColor = if (isOpen == true) TradingGreen else TextMuted
    val annotated = buildAnnotatedString {
        withStyle(SpanStyle(color = TextMuted, fontWeight = FontWeight.Normal)) {
            // A shaped placeholder keeps the ribbon layout the same before any timestamp arrives.
            append(timestamp.ifBlank { "---- -- -- --:--:--" })
            append(" | ")
        }
        withStyle(SpanStyle(color = statusColor, fontWeight = FontWeight.Medium)) {
            append(statusText)
        }
    }
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 30.dp)
            .background(Color(0xFFF5F6F9))
            .padding(horizontal = AppSpacing.large),
        contentAlignment = Alignment.CenterStart,
    ) {
        // The offset only nudges the drawn text and does not change the ribbon's measured height.
        Text(
            text = annotated,
            style = AppTypography.hint,
            maxLines = 1,
            modifier = Modifier.offset(y = 1.5.dp),
        )
    }
}

@Composable
private fun MarketTableHeader() {
    // The column widths 118/80/80/80 must match MarketPriceRow, PriceText and the high/low column,
    // or the headers will not line up with the values.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(41.dp)
            .bottomDivider()
            .padding(horizontal = AppSpacing.large),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        HeaderText("商品", Modifier.width(118.dp), TextAlign.Start)
        HeaderText("回购价", Modifier.width(80.dp), TextAlign.End)
        HeaderText("销售价", Modifier.width(80.dp), TextAlign.End)
        HeaderText("最高/最低", Modifier.width(80.dp), TextAlign.End)
    }
}

@Composable
private fun HeaderText(text: String, modifier: Modifier, textAlign: TextAlign) {
    Text(
        text = text,
        modifier = modifier.offset(y = 1.dp),
        style = AppTypography.body,
        color = TextMuted,
        fontWeight = FontWeight.Medium,
        textAlign = textAlign,
        maxLines = 1,
    )
}

@Composable
private fun MarketPriceRow(row: GoldBoardRowUi, expanded: Boolean, onClick: () -> Unit) {
    // Padding is applied after the divider and the click handler, so both span the full row width,
    // including the side margins.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 62.dp)
            .bottomDivider()
            .clickable(onClick = onClick)
            .padding(horizontal = AppSpacing.large),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Row(
            modifier = Modifier
                .width(118.dp)
                .offset(y = 2.dp),
            horizontalArrangement = Arrangement.spacedBy(AppSpacing.compact),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = row.name,
                style = AppTypography.inlineAmount,
                color = PriceGold,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
            )
            // The same chevron points one way when collapsed and is rotated 180° from that when
            // expanded. The description pairs the action word with the row name.
            Icon(
                painter = painterResource(Res.drawable.figma_order_chevron_vector),
                contentDescription = "${if (expanded) "收起" else "展开"}${row.name}走势",
                modifier = Modifier
                    .size(AppSizes.iconSmall)
                    .graphicsLayer { rotationZ = if (expanded) -90f else 90f },
                tint = TextMuted,
            )
        }
        // Buy-back comes before sell, matching the header order.
        PriceText(row.recycleYuan)
        PriceText(row.sellYuan)
        Column(
            modifier = Modifier
                .width(80.dp)
                .offset(y = 2.dp),
            horizontalAlignment = Alignment.End,
            verticalArrangement = Arrangement.spacedBy(AppSpacing.micro),
        ) {
            // The high value is drawn in red and the low value in green.
            HighLowText(row.highYuan, PriceRed)
            HighLowText(row.lowYuan, PriceGreen)
        }
    }
}

@Composable
private fun PriceText(value: String?) {
    // Null or blank values show "--". The colour check compares the displayed text, so a value
    // that is literally "--" is also muted.
    val display = value.orDash()
    Text(
        text = display,
        modifier = Modifier
            .width(80.dp)
            .offset(y = 2.dp),
        style = AppTypography.inlineAmount,
        color = if (display == "--") TextMuted else TextPrimary,
        fontWeight = FontWeight.Bold,
        textAlign = TextAlign.End,
        maxLines = 1,
        overflow = TextOverflow.Clip,
    )
}

@Composable
private fun HighLowText(value: String?, color: Color) {
    val display = value.orDash()
    Text(
        text = display,
        style = AppTypography.hint,
        color = if (display == "--") TextMuted else color,
        fontWeight = FontWeight.Medium,
        maxLines = 1,
    )
}

@Composable
private fun FooterActions(onCustomerService: () -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 120.dp)
            .padding(start = AppSpacing.large, top = AppSpacing.large, end = AppSpacing.large, bottom = AppSpacing.section),
        verticalArrangement = Arrangement.spacedBy(AppSpacing.small),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = "声明: 以上行情均以人民币/克为单位。数据仅供参考，交易以实际结算为准。",
            style = AppTypography.assistLabel,
            color = TextMuted,
            modifier = Modifier
                .fillMaxWidth()
                .offset(y = 2.dp),
        )
        // The clip keeps the ripple inside the pill. The outline is drawn as a stroke whose corner
        // radius is resolved from the pill shape at the current size.
        Row(
            modifier = Modifier
                .width(114.dp)
                .heightIn(min = 34.dp)
                .clip(AppShapes.pill)
                .drawBehind {
                    drawRoundRect(
                        color = Color(0xFFD9D9D9),
                        cornerRadius = CornerRadius(AppShapes.pill.topStart.toPx(size, this)),
                        style = Stroke(width = AppBorders.standard.toPx()),
                    )
                }
                .clickable(onClick = onCustomerService),
            horizontalArrangement = Arrangement.spacedBy(AppSpacing.compact, Alignment.CenterHorizontally),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                painter = painterResource(Res.drawable.figma_settings_service_vector),
                contentDescription = null,
                modifier = Modifier
                    .size(14.dp)
                    .offset(y = 2.dp),
                tint = TextSecondary,
            )
            Text(
                text = "联系客服",
                style = AppTypography.compactAction,
                color = TextSecondary,
                fontWeight = FontWeight.Medium,
                maxLines = 1,
                modifier = Modifier.offset(y = 2.dp),
            )
        }
    }
}

@Composable
private fun BottomActionBar(onBuy: () -> Unit, onRecycle: () -> Unit, enabled: Boolean) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 76.dp)
            .background(SoftBackground)
            .topDivider()
            .padding(AppSpacing.large),
        horizontalArrangement = Arrangement.spacedBy(AppSpacing.medium),
        verticalAlignment = Alignment.Top,
    ) {
        // Filled primary button. When trading is disabled it turns grey and clickable(enabled =
        // false) ignores taps.
        Box(
            modifier = Modifier
                .weight(1f)
                .heightIn(min = AppSizes.submitButtonMinHeight)
                .clip(AppShapes.pill)
                .background(if (enabled) BrandYellow else Color(0xFFE5E5E5))
                .clickable(enabled = enabled, onClick = onBuy),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = "立即抢购",
                style = AppTypography.submitButton,
                color = if (enabled) TextPrimary else TextMuted,
            )
        }
        // Outlined secondary button; its border and text both switch to muted colours when
        // disabled.
        Box(
            modifier = Modifier
                .weight(1f)
                .heightIn(min = AppSizes.submitButtonMinHeight)
                .clip(AppShapes.pill)
                .drawBehind {
                    drawRoundRect(
                        color = if (enabled) PriceGold else Color(0xFFD9D9D9),
                        cornerRadius = CornerRadius(AppShapes.pill.topStart.toPx(size, this)),
                        style = Stroke(width = AppBorders.emphasis.toPx()),
                    )
                }
                .clickable(enabled = enabled, onClick = onRecycle),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = "特惠回购",
                style = AppTypography.submitButton,
                color = if (enabled) PriceGold else TextMuted,
            )
        }
    }
}

/**
 * Always returns exactly gold, silver and platinum, in that order. Other metals in the input are
 * dropped, and associateBy keeps the last row when a metal repeats. For example, input holding
 * only silver gives gold and platinum rows with fallback names and null prices, which show as
 * dashes.
 */
fun buildBoardRows(rows: List<BoardRow>): List<GoldBoardRowUi> {
    val byMetal = rows.associateBy { it.metal }
    return listOf(
        byMetal[MetalType.GOLD].toUi("黄金"),
        byMetal[MetalType.SILVER].toUi("白银"),
        byMetal[MetalType.PLATINUM].toUi("铂金"),
    )
}

/**
 * Toggle rule: with current "黄金", selecting "黄金" gives "" (collapse), and selecting "白银" gives
 * "白银".
 */
fun expandedMetalAfterClick(current: String, selected: String): String =
    if (selected == current) "" else selected

/**
 * A missing row becomes its fallback name with all prices null. A present row's own name always
 * wins over the fallback.
 */
private fun BoardRow?.toUi(fallbackName: String): GoldBoardRowUi {
    val row = this
    return GoldBoardRowUi(
        name = row?.name ?: fallbackName,
        recycleYuan = row?.recycleYuan,
        sellYuan = row?.sellYuan,
        highYuan = row?.highYuan,
        lowYuan = row?.lowYuan,
    )
}

/**
 * isNullOrBlank smart-casts the receiver, so `this` is non-null in the else branch.
 */
private fun String?.orDash(): String = if (isNullOrBlank()) "--" else this

/**
 * The line centre sits 0.5dp above the bottom with a 1dp stroke, so it lies inside the bounds. For
 * a 62dp row it is centred at 61.5dp and covers 61–62dp.
 */
private fun Modifier.bottomDivider(): Modifier = drawBehind {
    val y = size.height - 0.5.dp.toPx()
    drawLine(Divider, Offset(0f, y), Offset(size.width, y), strokeWidth = 1.dp.toPx())
}

/**
 * Mirror of bottomDivider: centred at 0.5dp, so the 1dp stroke covers 0–1dp at the top edge.
 */
private fun Modifier.topDivider(): Modifier = drawBehind {
    val y = 0.5.dp.toPx()
    drawLine(Divider, Offset(0f, y), Offset(size.width, y), strokeWidth = 1.dp.toPx())
}
