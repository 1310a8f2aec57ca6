/*
 * Checks a purchase amount against a minimum, then runs the purchase request inside safeApiCall
 * and returns the ApiResult it yields.
 */
package com.garderex.userapp.data.repository

import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.core.network.safeApiCall
import com.garderex.userapp.domain.model.MetalType

internal class BuyMetalBlock(
    private val impl: WalletRepositoryImpl,
    private val amount: Long,
    private val metalType: MetalType,
) {
    suspend operator fun invoke(): ApiResult<Unit> {
        // Amounts below 10000 never reach the api; the message puts that limit at 100 yuan, so
        // 9999 returns Error 400.
        if (amount < 10000L) return ApiResult.Error(400, "最低充值金额为 100 元")
        return safeApiCall { BuyMetalApiBlock(impl, amount, metalType).invoke() }
    }
}
