/*
 * Pure helpers for the recycle payout and the minimum order weight; for example, weight 150 at
 * price 480 pays 720 fen.
 */
package com.garderex.userapp.domain.model

import com.garderex.userapp.core.money.Money
import com.garderex.userapp.core.money.Weight

/**
 * 入账金额（分）= weight * recyclePrice / 100。
 * 下单满重门槛：weight >= 100。
 */
fun calcRecyclingPayout(weight: Weight, recyclePrice: Long): Money =
    Money.ofFen(weight.centigram * recyclePrice / 100)

/**
 * The threshold is inclusive: 100 passes and 99 fails.
 */
fun isWeightSufficientForExchange(weight: Weight): Boolean = weight.centigram >= 100
