package com.garderex.userapp.feature.goldboard

import com.garderex.userapp.core.money.DecimalArithmetic
import com.garderex.userapp.core.money.DecimalOperation
import com.garderex.userapp.core.money.DecimalRounding
import com.garderex.userapp.data.remote.dto.MarketKlineBar
import com.ionspin.kotlin.bignum.decimal.BigDecimal

/** 分时图绘制数据：点位、坐标轴标签与最新价。 */
internal data class IntradayPlotData(
    val points: List<IntradayPoint>, val axisLabels: List<String>, val latestPrice: String
)

/** One point of the intraday line: x from 0 (first bar) to 1 (last bar), y from 0 (top) to 1 (bottom). */
internal data class IntradayPoint(val x: Float, val y: Float)

/*
 * Turns kline bars into chart data: valid bars are kept, one per time with the newest updatedAt,
 * sorted by time. The padded price range maps each close to a vertical fraction measured down from
 * the top and each time to a fraction of the first-to-last span, and five evenly spaced labels run
 * from the padded top to the padded bottom.
 */
internal fun List<MarketKlineBar>.buildIntradayPlotData(): IntradayPlotData? {
    val bars = this
        .filter { it.isValid() }
        .groupBy { it.time }
        .map { (_, candidates) -> candidates.maxBy { it.updatedAt } }
        .sortedBy { it.time }
    if (bars.isEmpty()) return null
    val low = bars.drop(1).fold(BigDecimal.parseString(bars.first().low)) { current, item ->
        BigDecimal.parseString(item.low).let { if (current > it) it else current }
    }
    val high = bars.drop(1).fold(BigDecimal.parseString(bars.first().high)) { current, item ->
        BigDecimal.parseString(item.high).let { if (current < it) it else current }
    }
    // Padding is the largest of 8% of the range, 0.01% of high and 0.0001, so a flat range still
    // has height; low 100 and high 110 give 0.8, so displayLow is 99.2 and displayHigh is 110.8.
    val padding = maxOf(
        (high.minus(low)).times(BigDecimal.parseString("0.08")),
        high.times(BigDecimal.parseString("0.0001")),
        BigDecimal.parseString("0.0001"),
    )
    val displayLow = maxOf(BigDecimal.ZERO, low.minus(padding))
    val displayHigh = high.plus(padding)
    val span = displayHigh.minus(displayLow)
    val timeSpan = bars.last().time - bars.first().time
    val points = bars.map {
        val fraction = if (timeSpan == 0L) 0.5f else ((it.time - bars.first().time).toDouble() / timeSpan.toDouble()).toFloat()
        IntradayPoint(
            fraction,
            intradayPlotFraction(displayHigh, span, BigDecimal.parseString(it.close)),
        )
    }
    val labels = (0..4).map { index ->
        intradayPlotPrice(displayHigh.minus(span.times(BigDecimal.parseString("0.25")).times(BigDecimal.fromInt(index))))
    }
    return IntradayPlotData(points, labels, marketDisplayPrice(bars.last().close))
}

/**
 * With that range, close 105 gives (110.8 - 105) / 11.6 = 0.5; the result is clamped to 0..1.
 */
private fun intradayPlotFraction(high: BigDecimal, span: BigDecimal, close: BigDecimal): Float =
    DecimalArithmetic.calculate(
        high.minus(close).toStringExpanded(),
        span.toStringExpanded(),
        DecimalOperation.DIVIDE,
        12,
        DecimalRounding.HALF_AWAY_FROM_ZERO,
    ).toFloat().coerceIn(0f, 1f)

private fun intradayPlotPrice(value: BigDecimal): String = marketDisplayPrice(value.toStringExpanded())
