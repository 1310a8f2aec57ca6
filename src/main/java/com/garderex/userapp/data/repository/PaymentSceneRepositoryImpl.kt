/*
 * Fetches payment-scene policy and account data and submits a balance replenishment, each on the
 * IO dispatcher through safeApiCall. Both read methods map results the same way: a successful DTO
 * becomes the domain model, Error and NetworkError pass through, and Exception becomes an UNKNOWN
 * NetworkError. The submit call returns safeApiCall's result unchanged.
 */
package com.garderex.userapp.data.repository

import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.core.network.NetworkErrorType
import com.garderex.userapp.core.network.safeApiCall
import com.garderex.userapp.core.util.DispatcherProvider
import com.garderex.userapp.data.remote.api.PaymentSceneApi
import com.garderex.userapp.data.remote.dto.BalanceReplenishRequestDto
import com.garderex.userapp.domain.model.PaymentPolicyContractException
import com.garderex.userapp.domain.model.PaymentSceneAccounts
import com.garderex.userapp.domain.model.PaymentSceneKey
import com.garderex.userapp.domain.model.PaymentScenePolicy
import com.garderex.userapp.domain.repository.PaymentSceneRepository
import kotlinx.coroutines.withContext

/** 在 IO 调度器上通过 safeApiCall 调用支付场景接口，并转换为领域模型 */
class PaymentSceneRepositoryImpl(
    private val api: PaymentSceneApi,
    private val dispatchers: DispatcherProvider,
) : PaymentSceneRepository {
    override suspend fun getPolicy(includeGroupBuyShipping: Boolean): ApiResult<PaymentScenePolicy> =
        withContext(dispatchers.io) {
            val r = safeApiCall { api.getPaymentScenePolicy(includeGroupBuyShipping = includeGroupBuyShipping) }
            when (r) {
                is ApiResult.Success -> try {
                    ApiResult.Success(r.data.toDomain())
                } catch (e: PaymentPolicyContractException) {
                    // A response that arrives but breaks the domain contract is reported as a 422
                    // Error instead of a thrown exception, carrying the exception message or an
                    // empty string when that message is null.
                    ApiResult.Error(HTTP_UNPROCESSABLE, e.message.orEmpty())
                }
                is ApiResult.Error -> r
                is ApiResult.Exception -> ApiResult.NetworkError(NetworkErrorType.UNKNOWN, r.throwable)
                is ApiResult.NetworkError -> r
            }
        }

    override suspend fun getAccounts(sceneKey: PaymentSceneKey): ApiResult<PaymentSceneAccounts> =
        withContext(dispatchers.io) {
            val r = safeApiCall { api.getPaymentSceneAccounts(sceneKey.wireValue) }
            when (r) {
                is ApiResult.Success -> try {
                    // The requested scene key is passed into the conversion with the response,
                    // which ties the domain accounts to the scene that was asked for.
                    ApiResult.Success(r.data.toDomain(sceneKey))
                } catch (e: PaymentPolicyContractException) {
                    ApiResult.Error(HTTP_UNPROCESSABLE, e.message.orEmpty())
                }
                is ApiResult.Error -> r
                is ApiResult.Exception -> ApiResult.NetworkError(NetworkErrorType.UNKNOWN, r.throwable)
                is ApiResult.NetworkError -> r
            }
        }

    override suspend fun submitBalanceReplenish(
        clientRequestId: String,
        lockOrderNo: String,
        metalType: Int,
        policySceneKey: PaymentSceneKey,
    ): ApiResult<String> =
        withContext(dispatchers.io) {
            // The request body is built inside the safeApiCall block, so a throw during
            // construction is also captured in the result.
            safeApiCall {
                val body = BalanceReplenishRequestDto(
                    clientRequestId = clientRequestId,
                    lockOrderNo = lockOrderNo,
                    metalType = metalType,
                    policySceneKey = policySceneKey.wireValue,
                )
                val dto = api.submitBalanceReplenish(body)
                // A null status becomes an empty string, so a Success always carries a non-null
                // String.
                dto.replenishResultStatus.orEmpty()
            }
        }

    private companion object {
        const val HTTP_UNPROCESSABLE = 422
    }
}
