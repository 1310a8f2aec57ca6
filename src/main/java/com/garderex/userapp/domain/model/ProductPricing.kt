package com.garderex.userapp.domain.model

import com.garderex.userapp.core.money.Money
import kotlin.ranges.coerceAtLeast

/**
 * 固定价购物车行小计：定价（分/件）× 件数，件数小于 0 时按 0 计。
 */
fun fixedPriceTotal(unitPrice: Long, quantity: Int): Money = Money.ofFen(unitPrice * quantity.coerceAtLeast(0))
