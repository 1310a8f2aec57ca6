/*
 * Fetches integral deduction settings for a checkout scene and asks for a priced preview of
 * applying a given integral count to an order.
 */
package com.garderex.userapp.domain.repository

import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.domain.model.IntegralDeductionConfig
import com.garderex.userapp.domain.model.IntegralDeductionPreview
import com.garderex.userapp.domain.model.IntegralDeductionScene

interface IntegralDeductionRepository {
    suspend fun loadConfig(scene: IntegralDeductionScene): ApiResult<IntegralDeductionConfig>

    /**
     * The preview needs the amounts before deduction, coupon and freight figures and the count to
     * apply. A null couponId means no coupon, and metalType defaults to null so callers can omit
     * it.
     */
    suspend fun preview(
        scene: IntegralDeductionScene,
        bizId: String,
        couponId: Long?,
        addressId: Long,
        baseAmount: Double,
        payableBefore: Double,
        couponAmount: Double,
        integralDeductionCount: Int,
        expressType: Int,
        freightFee: Double,
        metalType: Int? = null,
    ): ApiResult<IntegralDeductionPreview>
}
