/*
 * Sends one metal exchange request, passing whole grams as a decimal string, the metal type's
 * code, and the expected amount formatted in yuan.
 */
package com.garderex.userapp.data.repository

import com.garderex.userapp.core.money.Money
import com.garderex.userapp.domain.model.MetalType

internal class ExchangeMetalApiBlock(
    private val impl: WalletRepositoryImpl,
    private val roundedGrams: Long,
    private val metalType: MetalType,
    private val expectedAmount: Money?,
) {
    /**
     * A null expectedAmount is passed on as null rather than formatted.
     */
    suspend operator fun invoke() {
        impl.api.exchangeMetal(
            weight = roundedGrams.toString(),
            metalType = metalType.code,
            expectedAmount = expectedAmount?.formatYuan(),
        )
    }
}
