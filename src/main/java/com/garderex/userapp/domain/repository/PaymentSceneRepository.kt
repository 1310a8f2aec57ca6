/*
 * Declares where payment-scene data comes from. Callers fetch a policy, optionally including
 * group-buy shipping, then the accounts for a chosen scene key, and may submit a balance
 * replenishment tied to a lock order and metal type.
 */
package com.garderex.userapp.domain.repository

import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.domain.model.PaymentSceneAccounts
import com.garderex.userapp.domain.model.PaymentSceneKey
import com.garderex.userapp.domain.model.PaymentScenePolicy

interface PaymentSceneRepository {
    suspend fun getPolicy(includeGroupBuyShipping: Boolean = false): ApiResult<PaymentScenePolicy>

    suspend fun getAccounts(sceneKey: PaymentSceneKey): ApiResult<PaymentSceneAccounts>

    suspend fun submitBalanceReplenish(
        clientRequestId: String,
        lockOrderNo: String,
        metalType: Int,
        policySceneKey: PaymentSceneKey,
    ): ApiResult<String> {
        // This default body makes no request, so an implementation that does not override it
        // always returns code 501.
        return ApiResult.Error(501, "余额补料能力暂不可用")
    }
}
