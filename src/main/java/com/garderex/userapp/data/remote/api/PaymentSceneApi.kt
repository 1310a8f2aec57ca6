/*
 * Declares suspending remote calls that read a payment scene's accounts by key, read scene policy,
 * and submit a balance replenish request, each returning its response DTO.
 */
package com.garderex.userapp.data.remote.api

import com.garderex.userapp.data.remote.dto.BalanceReplenishRequestDto
import com.garderex.userapp.data.remote.dto.BalanceReplenishResultDto
import com.garderex.userapp.data.remote.dto.PaymentSceneAccountsDto
import com.garderex.userapp.data.remote.dto.PaymentScenePolicyDto

/**
 * Every method suspends, so calls must come from a coroutine; getPaymentScenePolicy passes
 * includeGroupBuyShipping as false unless the caller sets it.
 */
interface PaymentSceneApi {

    /** 读取指定支付场景的支付账户。 */
    suspend fun getPaymentSceneAccounts(sceneKey: String): PaymentSceneAccountsDto

    /** 读取支付场景规则。 */
    suspend fun getPaymentScenePolicy(
        includeGroupBuyShipping: Boolean = false
    ): PaymentScenePolicyDto

    /** 提交余额补充请求。 */
    suspend fun submitBalanceReplenish(request: BalanceReplenishRequestDto): BalanceReplenishResultDto
}
