/*
 * Validates market bars and 24-hour summaries, and merges historical with live bars into one
 * series per metal and period. Validation parses prices as decimals and treats any format or
 * parsing failure as invalid; merging keeps one bar per time, with the newest updatedAt winning.
 */
package com.garderex.userapp.feature.goldboard

import com.ionspin.kotlin.bignum.decimal.BigDecimal
import com.garderex.userapp.core.util.currentTimeMillis
import com.garderex.userapp.data.remote.dto.Market24hSummary
import com.garderex.userapp.data.remote.dto.MarketKlineBar
import kotlin.text.Regex

internal val marketPeriods = listOf("1m", "1d", "1w", "1M", "1y")

/**
 * A summary qualifies only for an exact 24-hour window reported at most 5 seconds after it ends,
 * with its prices checked through a one-minute bar built from it.
 */
internal fun Market24hSummary.isValidFor(metal: String) =
    rawKey == metal &&
        basis == "final_buy_price" &&
        windowStart > 0L &&
        windowEnd > windowStart &&
        windowEnd - windowStart == 24 * 60 * 60 * 1000L &&
        updatedAt <= windowEnd + 5_000L &&
        MarketKlineBar(rawKey, "1m", windowStart, open, high, low, close, updatedAt).isValid()

internal fun MarketKlineBar.isValid(): Boolean =
    runCatching {
        listOf(open, high, low, close).forEach { value ->
            require(value.length <= 24 && value.matches(Regex("""[0-9]+(?:\.[0-9]{1,4})?""")))
        }
        val parsed = listOf(open, high, low, close).map(BigDecimal::parseString)
        val (openValue, highValue, lowValue, closeValue) = parsed
        time > 0L &&
            updatedAt >= time &&
            lowValue > BigDecimal.ZERO &&
            highValue >= lowValue &&
            openValue in lowValue..highValue &&
            closeValue in lowValue..highValue
    }.getOrDefault(false)

internal fun mergeMarketBars(
    history: List<MarketKlineBar>,
    live: List<MarketKlineBar>,
    metal: String,
    period: String,
    now: Long = currentTimeMillis(),
): List<MarketKlineBar> {
    // Day number in UTC+8: now is shifted 8 hours before dividing by a day, and 1m bars from other
    // days are dropped; e.g. 16:30 UTC maps to 00:30 of the next day.
    val shanghaiDay = (now + 8 * 60 * 60 * 1000L) / (24 * 60 * 60 * 1000L)
    return (history + live)
        .filter { it.rawKey == metal && it.period == period && it.isValid() }
        .filter { period != "1m" || (it.time + 8 * 60 * 60 * 1000L) / (24 * 60 * 60 * 1000L) == shanghaiDay }
        .groupBy { it.time }
        // Newest update wins; on equal updatedAt the later entry wins.
        .mapValues { (_, values) -> values.reduce { kept, next -> if (kept.updatedAt <= next.updatedAt) next else kept } }
        .values
        .sortedBy { it.time }
        .takeLast(if (period == "1m") 1440 else 200)
}
