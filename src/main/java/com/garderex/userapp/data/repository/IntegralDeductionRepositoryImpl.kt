/*
 * Implements integral-deduction data access over two remote APIs. The mini-program config API
 * supplies settings, which are narrowed to one scene. The preview API computes a deduction preview
 * for an order from amounts the caller passes in. Both calls run inside safeApiCall, so callers
 * receive an ApiResult.
 */
package com.garderex.userapp.data.repository

import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.core.network.safeApiCall
import com.garderex.userapp.core.util.DispatcherProvider
import com.garderex.userapp.data.remote.api.IntegralDeductionApi
import com.garderex.userapp.data.remote.api.MiniProgramConfigApi
import com.garderex.userapp.data.remote.dto.toDomain
import com.garderex.userapp.data.remote.dto.IntegralDeductionPreviewRequest
import com.garderex.userapp.data.remote.dto.toIntegralDeductionConfig
import com.garderex.userapp.domain.model.IntegralDeductionConfig
import com.garderex.userapp.domain.model.IntegralDeductionPreview
import com.garderex.userapp.domain.model.IntegralDeductionScene
import com.garderex.userapp.domain.repository.IntegralDeductionRepository

/** 积分抵扣数据仓库实现。 */
class IntegralDeductionRepositoryImpl(
    private val previewApi: IntegralDeductionApi,
    private val configApi: MiniProgramConfigApi,
    private val dispatchers: DispatcherProvider
) : IntegralDeductionRepository {

    /**
     * Every scene hits the same config endpoint and gets the full settings;
     * toIntegralDeductionConfig then picks the values for the given scene locally.
     */
    override suspend fun loadConfig(scene: IntegralDeductionScene): ApiResult<IntegralDeductionConfig> =
        safeApiCall {
            val dto = configApi.getConfig()
            dto.toIntegralDeductionConfig(scene)
        }

    /**
     * The amounts are forwarded as given and nothing is computed here, so a caller must pass the
     * amounts before deduction, the coupon amount and the freight fee.
     */
    override suspend fun preview(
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
        metalType: Int?
    ): ApiResult<IntegralDeductionPreview> = safeApiCall {
        previewApi.preview(
            IntegralDeductionPreviewRequest(
                scene.wireValue,
                bizId,
                couponId ?: 0L,
                addressId,
                baseAmount,
                payableBefore,
                couponAmount,
                integralDeductionCount,
                expressType,
                freightFee,
                metalType
            )
        ).toDomain(integralDeductionCount)
    }
}
