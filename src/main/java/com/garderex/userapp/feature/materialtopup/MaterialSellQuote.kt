package com.garderex.userapp.feature.materialtopup

import com.garderex.userapp.core.money.Money

/**
 * 作用：携带余料出售报价。
 */
public data class MaterialSellQuote(
    val priceYuan: Double,
    val rawPriceYuan: Double,
    val lockedPrice: Money,
)
