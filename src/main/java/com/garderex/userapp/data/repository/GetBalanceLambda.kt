/*
 * Builds the wallet balance from two calls made in order. The profile supplies the cash amount,
 * and the metal-balance endpoint supplies the gold, platinum and silver figures. Those figures
 * feed both the per-metal map and the formatted weights.
 */
package com.garderex.userapp.data.repository

import com.garderex.userapp.core.money.Money
import com.garderex.userapp.core.money.formatGramsFixed3
import com.garderex.userapp.domain.model.MetalType
import com.garderex.userapp.domain.model.WalletBalance

internal class GetBalanceLambda(
    private val impl: WalletRepositoryImpl,
    private val userId: Long,
) {
    suspend operator fun invoke() = run {
        val user = impl.userApi.getProfile()
        // If the profile has no amount, this throws IllegalArgumentException before the metal
        // request is ever sent.
        val now = requireNotNull(user.nowMoney) { "钱包余额数据缺失" }
        val nowMoney = Money.ofYuan(now)
        val metal = impl.api.getMetalBalance(userId)
        val raw = buildMap {
            put(MetalType.GOLD, metal.gold)
            put(MetalType.PLATINUM, metal.platinum)
            put(MetalType.SILVER, metal.silver)
        }
        val metalPrices = buildMap {
            impl.putWeight(this, MetalType.GOLD, raw[MetalType.GOLD])
            impl.putWeight(this, MetalType.PLATINUM, raw[MetalType.PLATINUM])
            impl.putWeight(this, MetalType.SILVER, raw[MetalType.SILVER])
        }
        // Weights are made only for the keys that putWeight placed in metalPrices, so both maps
        // always have the same key set.
        WalletBalance(cashBalance = nowMoney, metalBalances = metalPrices, metalDisplayGrams = metalPrices.mapValues { (k, _) -> formatGramsFixed3(raw[k]) })
    }
}
