/*
 * Checks gold bar lines against per-metal-type minimum total weights. Config values are cleaned on
 * lookup, weights are compared as BigDecimal, and the cart check returns a message on missing
 * config, bad input or a shortfall, else null.
 */
package com.garderex.userapp.domain.model

import com.ionspin.kotlin.bignum.decimal.BigDecimal

/**
 * A missing, non-finite or non-positive configured value becomes 0.0, which means no minimum
 * applies.
 */
fun goldBarDeliveryMinimumWeight(metalType: Int, minimumWeights: Map<Int, Double>): Double =
    minimumWeights[metalType]?.takeIf { it.isFinite() && it > 0.0 } ?: 0.0

/**
 * A minimum of 0.0 never restricts. The Double is parsed from its string form so the comparison is
 * decimal.
 */
private fun belowMinimum(totalWeight: BigDecimal, minimum: Double): Boolean =
    minimum > 0.0 && totalWeight < BigDecimal.parseString(minimum.toString())

// Minimum of the first line whose total weight falls short of it, or 0.0 if every line qualifies.
fun restrictedGoldBarDeliveryMinimum(
    items: List<GoldBarOrderLine>,
    minimumWeights: Map<Int, Double>
): Double = items.firstNotNullOfOrNull { item ->
    goldBarDeliveryMinimumWeight(item.metalType, minimumWeights)
        .takeIf { belowMinimum(item.totalWeightDecimal, it) }
} ?: 0.0

fun formatGoldBarDeliveryMinimum(weight: Double): String =
    weight.toString().removeSuffix(".0")

fun goldBarCartRestriction(
    metalType: Int,
    unitWeight: Double,
    minimumWeights: Map<Int, Double>?,
    quantity: Int = 1
): String? {
    if (minimumWeights == null) return "履约克重配置未就绪，请稍后重试"
    if (!unitWeight.isFinite() || unitWeight <= 0.0 || quantity <= 0) return "商品克重或数量异常"
    // Example: a unit weight of 2.5 times 4 gives 10.0, so a minimum of 20 returns the shortfall
    // message.
    val lineWeight = BigDecimal.parseString(unitWeight.toString()).times(BigDecimal.fromInt(quantity))
    val minimum = goldBarDeliveryMinimumWeight(metalType, minimumWeights)
    return if (belowMinimum(lineWeight, minimum)) {
        "该规格合计克重不足${formatGoldBarDeliveryMinimum(minimum)}g，暂不支持加入购物车"
    } else {
        null
    }
}
