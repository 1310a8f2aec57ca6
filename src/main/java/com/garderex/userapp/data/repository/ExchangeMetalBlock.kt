/*
 * Validates an exchange weight given in centigrams, converts it to whole grams, and runs the
 * exchange request inside safeApiCall, returning the ApiResult it yields.
 */
package com.garderex.userapp.data.repository

import com.garderex.userapp.core.money.Money
import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.core.network.safeApiCall
import com.garderex.userapp.domain.model.MetalType

internal class ExchangeMetalBlock(
    private val impl: WalletRepositoryImpl,
    private val weightCg: Long,
    private val metalType: MetalType,
    private val expectedAmount: Money?,
) {
    suspend operator fun invoke(): ApiResult<Unit> {
        // Weights under 100 cg, that is 1 g, return Error 400 without any request.
        if (weightCg < 100L) {
            return ApiResult.Error(400, "最低兑换重量为 1g")
        }
        // Centigrams to whole grams, dropping the fraction
        val roundedGrams = weightCg / 100
        // Integer division truncates: 250 cg sends 2 and 199 cg sends 1, so up to 99 cg is left
        // out of the request.
        return safeApiCall { ExchangeMetalApiBlock(impl, roundedGrams, metalType, expectedAmount).invoke() }
    }
}
