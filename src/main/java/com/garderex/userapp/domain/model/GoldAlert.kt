/*
 * Holds a metal price alert and decides whether a current price fires it. isBuy defaults from
 * direction, so ABOVE gives true.
 */
package com.garderex.userapp.domain.model

import com.garderex.userapp.core.money.Money

data class GoldAlert(
    val id: Long,
    val metalCode: Int,
    val targetPrice: Money,
    val direction: AlertDirection,
    val createdAtMs: Long,
    val triggered: Boolean,
    val createdAtText: String = "",
    val isBuy: Boolean = direction == AlertDirection.ABOVE,
)

/**
 * Equal prices fire in both directions, e.g. current 500 against target 500 triggers both ABOVE
 * and BELOW.
 */
fun isAlertTriggered(currentPriceFen: Long, targetPriceFen: Long, direction: AlertDirection): Boolean = when (direction) {
    AlertDirection.ABOVE -> currentPriceFen >= targetPriceFen
    AlertDirection.BELOW -> currentPriceFen <= targetPriceFen
}
