/*
 * Sends one metal purchase request through the repository's api, converting the Long amount with
 * Money.formatYuan and passing the metal type's code as purityType.
 */
package com.garderex.userapp.data.repository

import com.garderex.userapp.core.money.Money
import com.garderex.userapp.domain.model.MetalType

internal class BuyMetalApiBlock(
    private val impl: WalletRepositoryImpl,
    private val amount: Long,
    private val metalType: MetalType,
) {
    suspend operator fun invoke() {
        impl.api.buyMetal(
            amount = Money(amount).formatYuan(),
            metalType = metalType.code,
        )
    }
}
