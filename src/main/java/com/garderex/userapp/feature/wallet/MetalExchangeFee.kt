/*
 * Computes the pickup service fee for a metal exchange in fixed-point integers and builds the
 * confirmation details. Each bar type with a positive count is charged its own per-gram fee on
 * count times unit weight. The weight left over from the requested total is charged the plate
 * rate. The confirmation builder reuses this calculation, so the displayed fee matches it.
 */
package com.garderex.userapp.feature.wallet

import com.garderex.userapp.core.money.Money
import com.garderex.userapp.core.util.formatFixed
import com.garderex.userapp.domain.model.MaterialFeeBar
import com.garderex.userapp.domain.model.MaterialFeeDetails

internal fun formatMetalExchangeRate(value: Double): String = formatFixed(value, 2)

internal fun calculateMetalExchangeFee(
    totalWeight: String,
    plateRate: String,
    inventory: List<GoldBarInventoryItem>,
    counts: Map<Long, Int>,
): Money {
    // Parses a non-negative decimal into fixed-point units with four fractional digits.
    fun units(value: String): Long = run {
        // Only plain digits with at most one dot are accepted, so signs, exponents, an empty
        // string or a lone dot fail. For example, "1.5" becomes 15000, and digits past the fourth
        // decimal are dropped.
        val parts = value.split('.')
        require(parts.size <= 2 && parts.all { part -> part.all(Char::isDigit) } && value.any(Char::isDigit)) {
            "工费或克重无效"
        }
        val fraction = if (parts.size > 1) parts[1] else ""
        val integer = parts[0].ifEmpty { "0" }.toLong()
        require(integer <= (Long.MAX_VALUE - fraction.padEnd(4, '0').take(4).toLong()) / 10_000) {
            "工费或克重过大"
        }
        integer * 10_000 + fraction.padEnd(4, '0').take(4).toLong()
    }

    val total = units(totalWeight)
    var usedWeight = 0L
    var totalFee = 0L
    fun addFee(weight: Long, rate: Long) {
        require(rate == 0L || weight <= (Long.MAX_VALUE - totalFee) / rate) { "提货工费金额过大" }
        totalFee += weight * rate
    }
    inventory.forEach { bar ->
        val count = counts[bar.id] ?: 0
        require(count >= 0) { "金条件数无效" }
        if (count == 0) return@forEach
        val unitWeight = units(formatFixed(bar.unitWeight, 4))
        require(unitWeight <= (Long.MAX_VALUE - usedWeight) / count) { "金条克重过大" }
        val weight = unitWeight * count
        usedWeight += weight
        addFee(weight, units(formatFixed(bar.feePerGram, 4)))
    }
    // If the selected bars weigh more than the requested total, plateWeight goes negative and the
    // next check fails.
    val plateWeight = total - usedWeight
    require(plateWeight >= 0) { "" }
    addFee(plateWeight, units(plateRate))
    // Weight and rate each carry four decimals, so their product is scaled by 10^8, and dividing
    // by 10^6 gives fen. For example, 1.5 g at 2 per gram gives 300, truncated.
    return Money.ofFen(totalFee / 1_000_000)
}

internal fun metalExchangeFeeConfirmation(
    weight: String,
    plateRate: Double,
    inventory: List<GoldBarInventoryItem>,
    counts: Map<Long, Int>,
): MaterialFeeDetails = MaterialFeeDetails(
    "",
    plateFeePerGram = formatFixed(plateRate, 4),
    barItems = inventory
        .filter { item -> (counts[item.id] ?: 0).let { count -> count > 0 } }
        .map { item ->
            MaterialFeeBar(
                id = item.id,
                name = item.barType,
                count = counts.getValue(item.id),
                feePerGram = formatFixed(item.feePerGram, 4),
                unitWeight = formatFixed(item.unitWeight, 4),
            )
        },
    serviceFee = calculateMetalExchangeFee(
        weight,
        formatFixed(plateRate, 4),
        inventory,
        counts,
    ).formatYuan(),
)
