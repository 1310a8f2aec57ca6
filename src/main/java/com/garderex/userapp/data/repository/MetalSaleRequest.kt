/*
 * Sends an already validated metal sale to the wallet API without checking anything itself;
 * SellMaterialAttempt calls it only after its local checks pass.
 */
package com.garderex.userapp.data.repository

import com.garderex.userapp.core.money.Money
import com.garderex.userapp.domain.model.MetalType

/** Sends the metal exchange request with the normalized weight and the expected amount in yuan. */
internal class MetalSaleRequest(
    private val repo: WalletRepositoryImpl,
    private val normalized: String,
    private val metalType: MetalType,
    private val expectedAmount: Money,
    private val payPassword: String,
) {
    suspend operator fun invoke(): Unit {
        // Arguments are positional, so their order must match exchangeMetal: weight text, metal
        // code, yuan amount, pay password.
        repo.api.exchangeMetal(
            normalized,
            metalType.code,
            expectedAmount.formatYuan(),
            payPassword,
        )
    }
}
