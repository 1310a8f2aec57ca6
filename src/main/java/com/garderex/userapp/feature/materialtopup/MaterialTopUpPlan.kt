/*
 * Converts gram weights to exact integer millionths of a gram and back, then sizes a top-up order.
 * materialMissingWeight gives the shortfall, and buildMaterialTopUpPlan covers it with the
 * lightest bar of that metal, rounding the bar count up. Any malformed or overflowing input throws
 * IllegalArgumentException instead of being rounded.
 */
package com.garderex.userapp.feature.materialtopup

import com.garderex.userapp.domain.model.GoldBarProduct

const val MATERIAL_WEIGHT_SCALE = 1_000_000L

// Parses a gram weight (optionally in exponent notation) into exact millionths of a gram.
internal fun materialWeightUnits(text: String): Long {
    val match = Regex("^\\+?(\\d+)(?:\\.(\\d*))?(?:[eE]([+-]?\\d+))?$")
        .matchEntire(text.trim()) ?: throw IllegalArgumentException("克重格式异常")
    val fraction = match.groupValues[2]
    val exponent = match.groupValues[3].ifEmpty { "0" }.toIntOrNull()
    if (exponent == null || exponent < -30 || exponent >= 31) {
        throw IllegalArgumentException("克重超出支持精度")
    }
    // Integer and fraction digits are joined as one number; the shift then places the decimal
    // point, so "1.25e1" gives "125" with shift 1+6-2=5, which is 12500000 units, or 12.5 g.
    var units = (match.groupValues[1] + fraction).trimStart('0').ifEmpty { "0" }
    if (units == "0") return 0L
    val shift = exponent + 6 - fraction.length
    when {
        shift < 0 -> {
            val strip = -shift
            // Digits are dropped only when they are all zeros, so a seventh nonzero decimal such
            // as 0.0000001 is rejected rather than truncated.
            if (strip > units.length || units.takeLast(strip).any { it != '0' }) {
                throw IllegalArgumentException("克重最多支持六位小数")
            }
            units = units.dropLast(strip).ifEmpty { "0" }
        }
        else -> {
            // 19 digits is the longest a Long can hold; toLongOrNull below still catches 19-digit
            // values above Long.MAX_VALUE.
            if (units != "0" && units.length + shift > 19) {
                throw IllegalArgumentException("克重超出支持范围")
            }
            if (units != "0") units += "0".repeat(shift)
        }
    }
    return units.toLongOrNull() ?: throw IllegalArgumentException("克重超出支持范围")
}

internal fun materialWeightText(units: Long): String {
    require(units >= 0)
    val integer = units / MATERIAL_WEIGHT_SCALE
    val fraction = (units % MATERIAL_WEIGHT_SCALE).toString().padStart(6, '0').trimEnd('0')
    return if (fraction.isEmpty()) integer.toString() else "$integer.$fraction"
}

internal fun materialWeightMultiply(units: Long, quantity: Int): Long {
    if (quantity <= 0 || units < 0 || units > Long.MAX_VALUE / quantity.toLong()) {
        throw IllegalArgumentException("克重或数量超出支持范围")
    }
    return units * quantity.toLong()
}

internal fun materialMissingWeight(unitWeight: String, quantity: Int, balance: String): Long {
    val unit = materialWeightUnits(unitWeight)
    if (unit <= 0) throw IllegalArgumentException("商品克重异常")
    // A balance that already covers the need floors the shortfall at zero.
    return (materialWeightMultiply(unit, quantity) - materialWeightUnits(balance)).coerceAtLeast(0L)
}

internal fun buildMaterialTopUpPlan(
    products: List<GoldBarProduct>,
    metalType: Int,
    missingUnits: Long,
): MaterialTopUpConfirmation {
    if (metalType !in 1..3 || missingUnits <= 0) {
        throw IllegalArgumentException("金属类型或缺口克重异常")
    }
    // Products whose weight fails to parse or is zero are skipped silently.
    val candidates = products.filter { it.metalType == metalType && it.id > 0 }
        .mapNotNull { product ->
            runCatching { materialWeightUnits(product.weightGrams.toString()) }
                .getOrNull()
                ?.takeIf { it > 0 }
                ?.let { product to it }
        }
    val minimum = candidates.minOfOrNull { it.second }
        ?: throw IllegalArgumentException("该贵金属暂无可用于补料的金条商城商品")
    // Ceiling division: a 2.5 g shortfall with a 1 g minimum gives 2 + 1 = 3 bars.
    val quantity = missingUnits / minimum + if (missingUnits % minimum == 0L) 0L else 1L
    if (quantity !in 1..Int.MAX_VALUE) {
        throw IllegalArgumentException("补料数量超出支持范围")
    }
    // Only bars of the minimum weight are eligible; the first with enough stock wins, and heavier
    // bars are never used.
    val selected = candidates
        .firstOrNull { (product, value) -> value == minimum && product.stock >= quantity }
        ?: throw IllegalArgumentException("最小规格${materialWeightText(minimum)}g商品库存不足，需${quantity}件，请稍后重试")
    return MaterialTopUpConfirmation(
        metalType = metalType,
        productId = selected.first.id,
        missingWeight = materialWeightText(missingUnits),
        unitWeight = materialWeightText(minimum),
        quantity = quantity.toInt(),
        totalWeight = materialWeightText(materialWeightMultiply(minimum, quantity.toInt())),
    )
}
