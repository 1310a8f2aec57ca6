/*
 * Computes a gold bar card's display total in fen from a per-gram yuan price and weight.
 */
package com.garderex.userapp.domain.model

import com.garderex.userapp.core.money.Money

/** 金条卡片展示用销售总价（元 → 分）：unitPrice×克重；输入无效时为 0。 */
fun goldBarCardDisplayAmount(salePriceYuan: Double, weightGrams: Double): Money =
    if (
        salePriceYuan.isFinite() &&
        weightGrams.isFinite() &&
        salePriceYuan > 0 &&
        weightGrams > 0
    ) {
        // Truncates any fractional fen, e.g. 450.5 × 2.0 × 100 = 90100; multiplied in decimal, as the
        // double product of 620.30 × 50 falls just under 31015.00.
        Money.ofFen((salePriceYuan.toBigDecimal() * weightGrams.toBigDecimal()).movePointRight(2).toLong())
    } else {
        Money.ofFen(0L)
    }
