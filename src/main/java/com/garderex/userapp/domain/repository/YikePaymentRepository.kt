/*
 * Suspend contract for payments, with every call returning an ApiResult so callers branch on
 * success or failure without exceptions. Business orders and recharge orders each have a create
 * call and a matching query call.
 */
package com.garderex.userapp.domain.repository

import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.domain.model.PaymentSceneKey
import com.garderex.userapp.domain.model.YikeBusinessOrder
import com.garderex.userapp.domain.model.YikePaymentMethod
import com.garderex.userapp.domain.model.YikePaymentProjection
import com.garderex.userapp.domain.model.YikeRechargeOrder

/**
 * Yike payment boundary.
 */
interface YikePaymentRepository {
    suspend fun getProjection(includeGroupBuyShipping: Boolean = false): ApiResult<YikePaymentProjection>

    /**
     * policySceneKey falls back to sceneKey unless given, and integralDeductionCount is null
     * unless the caller passes a count.
     */
    suspend fun createBusinessOrder(
        sceneKey: PaymentSceneKey,
        businessOrderNo: String,
        paymentMethod: YikePaymentMethod,
        policySceneKey: PaymentSceneKey = sceneKey,
        integralDeductionCount: Int? = null,
    ): ApiResult<YikeBusinessOrder>

    /**
     * Beyond paymentNo, the caller states which scene and business order number it expects the
     * payment to belong to.
     */
    suspend fun queryBusinessOrder(
        paymentNo: String,
        expectedSceneKey: PaymentSceneKey,
        expectedBusinessOrderNo: String,
    ): ApiResult<YikeBusinessOrder>

    /**
     * amount is a Long and is passed through as given.
     */
    suspend fun createRechargeOrder(
        amount: Long,
        clientRequestId: String,
        paymentMethod: YikePaymentMethod,
    ): ApiResult<YikeRechargeOrder>

    suspend fun queryRechargeOrder(rechargeOrderNo: String): ApiResult<YikeRechargeOrder>
}
