/*
 * Renders the market chart card of the gold board: it narrows the state's kline bars and 24-hour
 * summary to one metal and the selected period, formats the summary into four stat strings, and
 * draws either a filled intraday line or candlesticks on a Canvas. RealMarketChartSection is the
 * entry point; it derives the metal key with boardMetalKey and passes it, together with a period,
 * to onChart from the period tabs and the tappable status texts. The filtered bars go to
 * IntradayPlot for the "1m" period and to CandlePlot otherwise, while price and percent strings
 * stay in decimal string arithmetic and only the plots convert to floating point.
 */
package com.garderex.userapp.feature.goldboard

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.ionspin.kotlin.bignum.decimal.BigDecimal
import com.garderex.userapp.core.money.DecimalArithmetic
import com.garderex.userapp.core.money.DecimalOperation
import com.garderex.userapp.core.money.DecimalRounding
import com.garderex.userapp.core.ui.theme.AppBorders
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppShapes
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography
import com.garderex.userapp.data.remote.dto.Market24hSummary
import com.garderex.userapp.data.remote.dto.MarketKlineBar

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Maps the two listed names to their keys; any other name falls back to "gold", so every board
 * resolves to a key that is used both for filtering and for onChart.
 */
fun boardMetalKey(name: String): String = when (name) {
    "白银" -> "silver"
    "铂金" -> "platinum"
    else -> "gold"
}

/**
 * Rounds the decimal string to two places with half-away-from-zero rounding, so 512.345 becomes
 * 512.35 and -512.345 becomes -512.35, and the value stays a string throughout.
 */
fun marketDisplayPrice(value: String): String =
    DecimalArithmetic.calculate(
        left = value,
        right = "0",
        operation = DecimalOperation.ROUND,
        scale = 2,
        rounding = DecimalRounding.HALF_AWAY_FROM_ZERO,
    )

/**
 * Returns the signed change from open to close as a percentage with two decimals and a % suffix,
 * or "--" when open is not positive.
 */
fun marketChangePercent(open: String, close: String): String {
    val openValue = BigDecimal.parseString(open)
    // A zero or negative open returns before any division is attempted.
    if (openValue <= BigDecimal.ZERO) return "--"
    // Multiplying the difference by 100 before dividing lets one rounded division yield the
    // percentage; open 200 and close 203 give 300 here, then 300 / 200 gives 1.50.
    val percent = BigDecimal.parseString(close)
        .minus(openValue)
        .times(BigDecimal.fromInt(100))
        .toStringExpanded()
    val formattedPercent = DecimalArithmetic.calculate(
        left = percent,
        right = open,
        operation = DecimalOperation.DIVIDE,
        scale = 2,
        rounding = DecimalRounding.HALF_AWAY_FROM_ZERO,
    )
    // A result that rounds to zero, such as a tiny negative change, becomes "0.00%" so it carries
    // neither a plus nor a minus sign.
    if (BigDecimal.parseString(formattedPercent) == BigDecimal.ZERO) return "0.00%"
    // Positive values get an explicit plus, so callers can choose a color from the first
    // character.
    return if (formattedPercent.startsWith("-")) "$formattedPercent%" else "+$formattedPercent%"
}

/**
 * Always returns exactly four strings in the order open, high, low, change, so callers may index 0
 * to 3; a missing or invalid summary yields four "--" placeholders.
 */
fun marketChartStats(summary: Market24hSummary?): List<String> =
    if (summary == null || !summary.isValidFor(summary.rawKey)) List(4) { "--" }
    else {
        listOf(
            marketDisplayPrice(summary.open),
            marketDisplayPrice(summary.high),
            marketDisplayPrice(summary.low),
            marketChangePercent(summary.open, summary.close),
        )
    }

@Composable
fun RealMarketChartSection(
    name: String,
    state: GoldBoardState,
    onChart: (String, String) -> Unit,
) {
    // The filter reruns only when the bar list, board name or period changes, and it keeps only
    // this metal's valid bars for the selected period, so bars from another period or metal never
    // reach the plots.
    val bars = remember(state.chartBars, name, state.chartPeriod) {
        state.chartBars.filter { it.rawKey == boardMetalKey(name) && it.period == state.chartPeriod && it.isValid() }
    }
    // A summary for a different metal is dropped, which makes every stat show "--".
    val summary = state.chartSummary24h?.takeIf { it.isValidFor(boardMetalKey(name)) }
    val stats = remember(summary) {
        marketChartStats(summary)
    }
    // Rising prices use the price color, falling ones the success color.
    val changeColor = when {
        // "--" and "0.00%" start with neither sign and fall through to the primary text color.
        stats[3].startsWith("+") -> AppColors.price
        stats[3].startsWith("-") -> AppColors.success
        else -> AppColors.textPrimary
    }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = AppSpacing.large, vertical = AppSpacing.large)
            .clip(AppShapes.largeCard)
            .background(AppColors.marketChartBackground)
            .padding(AppSpacing.cardContent),
        verticalArrangement = Arrangement.spacedBy(AppSpacing.large),
    ) {
        // Period taps report the tab's period together with this board's metal key.
        MarketChartHeader(name, state.chartPeriod) { onChart(boardMetalKey(name), it) }
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(200.dp)
                .background(AppColors.marketChartBackground),
            contentAlignment = Alignment.Center,
        ) {
            // With no bars the box shows the loading text while loading, and otherwise the error
            // or a no-data fallback; tapping it calls onChart again with the current metal and
            // period.
            if (bars.isNotEmpty()) {
                // The "1m" period draws the intraday line with a latest-price tag; every other
                // period draws candlesticks.
                if (state.chartPeriod == "1m") IntradayPlot(bars) else CandlePlot(bars)
            } else Text(
                if (state.chartLoading) "走势加载中"
                else state.chartError.ifBlank { "暂无走势数据" },
                modifier = Modifier.clickable { onChart(boardMetalKey(name), state.chartPeriod) },
                color = AppColors.textSecondary,
                style = AppTypography.hint,
            )
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(AppSpacing.small),
            verticalAlignment = Alignment.Top,
        ) {
            // The time labels come from the first and last filtered bar; a single space keeps the
            // row's height when there are no bars.
            Text(
                bars.firstOrNull()?.let { chartTimeLabel(it.time, state.chartPeriod) } ?: " ",
                modifier = Modifier.weight(1f),
                color = AppColors.textSecondary,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = AppTypography.assistLabel,
            )
            Text(
                bars.lastOrNull()?.let { chartTimeLabel(it.time, state.chartPeriod) } ?: " ",
                modifier = Modifier.weight(1f),
                color = AppColors.textSecondary,
                textAlign = TextAlign.End,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = AppTypography.assistLabel,
            )
        }
        Box(Modifier.fillMaxWidth().height(AppBorders.hairline).background(AppColors.divider))
        MarketChartStatistics(stats, changeColor)
        // The error appears here only when bars are drawn, because with no bars the chart box
        // already shows it.
        if (state.chartError.isNotBlank() && bars.isNotEmpty()) {
            Text(
                state.chartError,
                modifier = Modifier.clickable { onChart(boardMetalKey(name), state.chartPeriod) },
                style = AppTypography.hint,
            )
        }
        if (state.quoteStatusText.isNotBlank()) {
            Text(state.quoteStatusText, color = AppColors.textSecondary, style = AppTypography.assistLabel)
        }
    }
}

@Composable
private fun MarketChartHeader(name: String, selected: String, onPeriod: (String) -> Unit) {
    val fontScale = LocalDensity.current.fontScale
    BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
        // Stack title and period tabs when the width is too small for one row.
        val compactTitle = maxWidth < 280.dp * fontScale
        if (compactTitle) {
            Column(verticalArrangement = Arrangement.spacedBy(AppSpacing.small)) {
                Text("$name 走势", fontWeight = FontWeight.Bold, style = AppTypography.sectionTitle)
                MarketChartPeriods(selected, onPeriod, Modifier.fillMaxWidth())
            }
        } else Row(horizontalArrangement = Arrangement.spacedBy(AppSpacing.small), verticalAlignment = Alignment.CenterVertically) {
            Text("$name 走势", modifier = Modifier.weight(1f), fontWeight = FontWeight.Bold, style = AppTypography.sectionTitle)
            // In a row the tabs get 2.7 parts of the width against 1 part for the title.
            MarketChartPeriods(selected, onPeriod, Modifier.weight(2.7f))
        }
    }
}

@Composable
private fun MarketChartPeriods(selected: String, onPeriod: (String) -> Unit, modifier: Modifier) {
    // Labels are matched to marketPeriods by position, so both lists must keep the same order, and
    // marketPeriods needs at least five entries or the indexing throws.
    val labels = listOf("分时", "日K", "周K", "月K", "年K")
    Row(
        modifier = modifier
            .clip(AppShapes.pill)
            .background(AppColors.marketPeriodTrack)
            .padding(AppSpacing.micro),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        labels.forEachIndexed { index, label ->
            val period = marketPeriods[index]
            // A tab is highlighted when the selected period equals its period value rather than
            // its label, and a tap passes that period value to onPeriod.
            val active = selected == period
            Box(
                modifier = Modifier
                    .weight(1f)
                    .clip(AppShapes.pill)
                    .background(if (active) AppColors.actionGold else AppColors.marketPeriodTrack)
                    .clickable { onPeriod(period) }
                    .padding(vertical = AppSpacing.compact),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    label,
                    color = if (active) AppColors.textPrimary else AppColors.marketChartLabel,
                    fontWeight = if (active) FontWeight.Bold else FontWeight.Medium,
                    style = AppTypography.hint,
                )
            }
        }
    }
}

@Composable
private fun MarketChartStatistics(stats: List<String>, changeColor: Color) {
    val fontScale = LocalDensity.current.fontScale
    BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
        // Narrow widths, scaled by font size as in the header, wrap the four stats into a 2-by-2
        // grid; each cell has weight 1, so the cells in a row share its width equally.
        val columns = if (maxWidth < 280.dp * fontScale) 2 else 4
        FlowRow(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(AppSpacing.small),
            verticalArrangement = Arrangement.spacedBy(AppSpacing.small),
            maxItemsInEachRow = columns,
        ) {
            listOf("开盘", "最高", "最低", "涨跌").forEachIndexed { index, label ->
                val color = when (index) {
                    1 -> AppColors.price
                    2 -> AppColors.success
                    3 -> changeColor
                    else -> AppColors.textPrimary
                }
                Column(
                    modifier = Modifier.weight(1f),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(AppSpacing.micro),
                ) {
                    Text(label, color = AppColors.marketChartLabel, style = AppTypography.hint)
                    // stats must hold at least four entries, which marketChartStats guarantees.
                    Text(stats[index], color = color, fontWeight = FontWeight.Bold, style = AppTypography.body)
                }
            }
        }
    }
}

/**
 * Keeps the first 16 characters of the formatted timestamp for the "1m" period and 10 otherwise; a
 * shorter formatted string would make substring throw.
 */
fun chartTimeLabel(ms: Long, period: String): String =
    formatGoldBoardTimestamp(ms).substring(0, if (period == "1m") 16 else 10)

/**
 * Draws the intraday price line with a gradient fill, a grid with axis labels at the right edge,
 * and a boxed latest-price tag that follows the last point's height.
 */
@Composable
private fun IntradayPlot(bars: List<MarketKlineBar>) {
    // The plot data is built on Dispatchers.Default and rebuilt whenever bars changes; until it is
    // ready the value is null and nothing is drawn.
    val plot = produceState<IntradayPlotData?>(initialValue = null, bars) {
        value = withContext(Dispatchers.Default) { bars.buildIntradayPlotData() }
    }.value ?: return
    val measurer = rememberTextMeasurer()
    val axisStyle = AppTypography.assistLabel.copy(color = AppColors.textSecondary)
    val priceStyle = AppTypography.assistLabel.copy(
        color = AppColors.textPrimary,
        fontWeight = FontWeight.Medium,
    )
    // Text layouts are measured once per label set and style instead of on every draw pass.
    val axisLayouts = remember(plot.axisLabels, measurer, axisStyle) {
        plot.axisLabels.map { measurer.measure(it, axisStyle) }
    }
    val priceLayout = remember(plot.latestPrice, measurer, priceStyle) {
        measurer.measure(plot.latestPrice, priceStyle)
    }
    val gold = AppColors.textGold
    val surface = AppColors.surface
    val textPrimary = AppColors.textPrimary
    val grid = AppColors.textSecondary.copy(alpha = 0.15f)
    Canvas(
        modifier = Modifier
            .fillMaxSize()
            .semantics {
                contentDescription = "分时走势，最新销售价 ${plot.latestPrice} 元/克"
            },
    ) {
        val tinyGap = AppSpacing.micro.toPx()
        val labelGap = AppSpacing.small.toPx()
        // The tag's size comes from the measured price text plus gaps, and the line area ends
        // earlier by the section spacing, which leaves room between the last point and the tag.
        val rightPadding = priceLayout.size.width + labelGap * 2f
        val tagHeight = priceLayout.size.height + tinyGap * 2f
        val plotRight = size.width - rightPadding - AppSpacing.section.toPx()
        // Top and bottom are inset by half the taller of the edge label or the tag, so text
        // centred on the first and last grid lines is not clipped; axisLayouts must be non-empty
        // or first() throws.
        val top = maxOf(axisLayouts.first().size.height / 2f, tagHeight / 2f)
        val bottom = size.height - maxOf(axisLayouts.last().size.height / 2f, tagHeight / 2f)
        // A canvas too small to leave any plot area draws nothing.
        if (plotRight <= 0f || bottom <= top) return@Canvas
        // Point x and y are fractions scaled onto the plot area with y 0 at the top; for example,
        // y 0.5 with top 10 and bottom 190 gives 100.
        fun point(source: IntradayPoint) = Offset(source.x * plotRight, top + source.y * (bottom - top))
        val latest = point(plot.points.last())
        // The tag is centred on the latest point's height but clamped to stay inside the canvas.
        val tagTop = (latest.y - tagHeight / 2f)
            .coerceIn(0f, (size.height - tagHeight).coerceAtLeast(0f))
        val tagLeft = size.width - rightPadding

        axisLayouts.forEachIndexed { index, layout ->
            val y = top + (bottom - top) * index / 4f
            drawLine(
                grid,
                Offset(0f, y),
                Offset(size.width, y),
                strokeWidth = AppBorders.hairline.toPx(),
            )
            // Skip axis labels that would collide with the latest-price tag.
            val overlapsTag = y + layout.size.height / 2f >= tagTop &&
                y - layout.size.height / 2f <= tagTop + tagHeight
            if (!overlapsTag) drawText(
                layout,
                topLeft = Offset(size.width - layout.size.width, y - layout.size.height / 2f),
            )
        }
        // Two vertical lines split the line area, not the whole canvas, into thirds.
        for (second in 1..2) {
            val x = plotRight * second / 3f
            drawLine(
                grid,
                Offset(x, top),
                Offset(x, bottom),
                strokeWidth = AppBorders.hairline.toPx(),
            )
        }

        val line = Path().apply {
            plot.points.forEachIndexed { index, source ->
                val place = point(source)
                if (index == 0) moveTo(place.x, place.y) else lineTo(place.x, place.y)
            }
        }
        val firstPlace = point(plot.points.first())
        // The fill copies the line and closes it down to the bottom edge under the last and first
        // points, so the gradient sits only beneath the curve.
        val area = Path().apply {
            addPath(line)
            lineTo(latest.x, bottom)
            lineTo(firstPlace.x, bottom)
            close()
        }
        drawPath(
            area,
            brush = Brush.verticalGradient(
                listOf(gold.copy(alpha = 0.28f), gold.copy(alpha = 0.01f)),
                startY = top,
                endY = bottom,
            ),
        )
        drawPath(line, gold, style = Stroke(width = 2.dp.toPx()))
        drawCircle(gold, radius = 3.dp.toPx(), center = latest)
        // A dashed leader joins the latest point to the left edge of the tag.
        drawLine(
            textPrimary,
            latest,
            Offset(tagLeft, latest.y),
            strokeWidth = AppBorders.hairline.toPx(),
            pathEffect = PathEffect.dashPathEffect(floatArrayOf(4.dp.toPx(), 3.dp.toPx())),
        )
        val tagCorner = CornerRadius(AppSpacing.tiny.toPx(), AppSpacing.tiny.toPx())
        // The tag is filled with the surface color first, which hides the grid lines and labels
        // behind it; it is then outlined, and the price text is drawn inset by the gaps.
        drawRoundRect(
            color = surface,
            topLeft = Offset(tagLeft, tagTop),
            size = Size(rightPadding, tagHeight),
            cornerRadius = tagCorner,
        )
        drawRoundRect(
            color = textPrimary,
            topLeft = Offset(tagLeft, tagTop),
            size = Size(rightPadding, tagHeight),
            cornerRadius = tagCorner,
            style = Stroke(width = AppBorders.hairline.toPx()),
        )
        drawText(priceLayout, topLeft = Offset(tagLeft + labelGap, tagTop + tinyGap))
    }
}

/**
 * Draws one candlestick per bar, with a wick from high to low and a body between open and close,
 * colored by direction.
 */
@Composable
private fun CandlePlot(bars: List<MarketKlineBar>) {
    // Each entry holds open, high, low, close.
    val data = remember(bars) { bars.map { listOf(it.open, it.high, it.low, it.close).map(String::toDouble) } }
    val up = AppColors.price
    val down = AppColors.success
    val grid = AppColors.textSecondary.copy(alpha = 0.15f)
    Canvas(modifier = Modifier.fillMaxSize()) {
        val pad = 6.dp.toPx()
        val minValue = data.minOf { it[2] }
        val maxValue = data.maxOf { it[1] }
        // The price range is padded by 8% of its span, or by 0.0001 of the maximum when every bar
        // is flat; lows of 400 and highs of 420 pad by 1.6, giving a range of 398.4 to 421.6.
        val extra = maxOf((maxValue - minValue) * 0.08, 0.0001 * maxValue)
        val low = minValue - extra
        val high = maxValue + extra
        // Each bar gets an equal slot across the padded width and is centred in it; with 4 bars
        // the first centre sits one eighth of the way across.
        fun x(index: Int) = pad + (index + 0.5f) / bars.size * (size.width - 2 * pad)
        // Prices map inverted, so the padded high reaches the top inset and the padded low the
        // bottom inset.
        fun y(value: Double) = pad + ((high - value) / (high - low)).toFloat() * (size.height - 2 * pad)
        // Three horizontal grid lines mark the top, middle and bottom of the padded area.
        for (index in 0..2) {
            val yy = pad + index * (size.height - 2 * pad) / 2f
            drawLine(grid, Offset(pad, yy), Offset(size.width - pad, yy))
        }
        data.forEachIndexed { index, bar ->
            val color = if (bar[3] >= bar[0]) up else down
            // Body width is 65% of a slot, capped at 12dp and never less than one pixel.
            val width = ((size.width - 2 * pad) / data.size * 0.65f).coerceAtMost(12.dp.toPx()).coerceAtLeast(1f)
            val cx = x(index)
            drawLine(color, Offset(cx, y(bar[1])), Offset(cx, y(bar[2])), strokeWidth = 1.dp.toPx())
            // Body height is at least 1dp, so a bar whose open equals its close still shows a
            // visible line.
            drawRect(
                color,
                Offset(cx - width / 2f, y(maxOf(bar[0], bar[3]))),
                Size(width, (y(minOf(bar[0], bar[3])) - y(maxOf(bar[0], bar[3]))).coerceAtLeast(1.dp.toPx())),
            )
        }
    }
}
