/*
 * Carries a level's buy and sell rates, an open flag and per-metal adjustments.
 */
package com.garderex.userapp.domain.model

data class LevelBenefits(
    val buy: Double,
    val sold: Double,
    val silverSold: Double,
    val isOpen: Boolean,
    val sellAdjust: Map<MetalType, Double>,
    val buyAdjust: Map<MetalType, Double>
) {
    companion object {
        /**
         * A closed, all-zero value with empty adjustment maps.
         */
        val EMPTY = LevelBenefits(0.0, 0.0, 0.0, false, emptyMap(), emptyMap())
    }
}
