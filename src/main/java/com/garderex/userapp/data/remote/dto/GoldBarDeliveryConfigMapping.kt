/*
 * Builds a lookup of minimum withdrawal weight for each numeric SKU type from metal configs.
 */
package com.garderex.userapp.data.remote.dto

/** 把金属配置映射为 sku.type -> 最小取货重量；无效或非正的重量会被跳过。 */
fun List<MetalConfigDto>.toGoldBarDeliveryMinimumWeights(): Map<Int, Double> = buildMap {
    for (item in this@toGoldBarDeliveryMinimumWeights) {
        // Lowercase codes only; a later valid duplicate overwrites the earlier weight.
        val skuType = when (item.metalType) {
            "au" -> 1
            "pt" -> 2
            "ag" -> 3
            else -> continue
        }
        val raw = item.minimumWithdrawalWeight ?: continue
        val normalized = raw.trim()
        // Example: " 10.5 " trims to 10.5 and is stored.
        val value = normalized.toDoubleOrNull() ?: continue
        if (value.isFinite() && value > 0) {
            put(skuType, value)
        }
    }
}
