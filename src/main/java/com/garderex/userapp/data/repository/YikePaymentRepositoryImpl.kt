/*
 * Wraps the payment API for projections, recharge orders and business orders, running each call on
 * the IO dispatcher and mapping responses to domain models. Every method first rejects bad local
 * input with code 400, then calls through safeApiCall, and turns any YikePaymentContractException
 * raised during mapping or validation into an error with code 422. If a create call returns an
 * order with a blank checkout token, a second call refreshes the token. Every order returned from
 * a create call then passes a checkout-deadline check against nowMillis. Only business-order
 * creation retries, and only when the server answers with one of the recovery codes.
 */
package com.garderex.userapp.data.repository

import com.garderex.userapp.core.money.Money
import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.core.network.NetworkErrorType
import com.garderex.userapp.core.network.safeApiCall
import com.garderex.userapp.core.util.DispatcherProvider
import com.garderex.userapp.core.util.currentTimeMillis
import com.garderex.userapp.data.remote.api.YikePaymentApi
import com.garderex.userapp.data.remote.dto.CreateYikeBusinessOrderRequest
import com.garderex.userapp.data.remote.dto.CreateYikeRechargeRequest
import com.garderex.userapp.data.remote.dto.YikeBusinessOrderDto
import com.garderex.userapp.domain.model.PaymentSceneKey
import com.garderex.userapp.domain.model.YikeBusinessOrder
import com.garderex.userapp.domain.model.YikePaymentContractException
import com.garderex.userapp.domain.model.YikePaymentMethod
import com.garderex.userapp.domain.model.YikePaymentProjection
import com.garderex.userapp.domain.model.YikeRechargeOrder
import com.garderex.userapp.domain.repository.YikePaymentRepository
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * The clock and the wait function are injected, so time checks and the retry pause can be driven
 * without real time passing. The defaults use currentTimeMillis and coroutine delay.
 */
class YikePaymentRepositoryImpl(
    private val api: YikePaymentApi,
    private val dispatchers: DispatcherProvider,
    private val nowMillis: () -> Long = ::currentTimeMillis,
    private val recoveryDelay: suspend (Long) -> Unit = { delay(it) },
) : YikePaymentRepository {
    override suspend fun getProjection(
        includeGroupBuyShipping: Boolean,
    ): ApiResult<YikePaymentProjection> = withContext(dispatchers.io) {
        // Success is mapped to the domain model, errors pass through unchanged, and any other
        // ApiResult variant becomes an UNKNOWN network error.
        when (val result = safeApiCall { api.getProjection(includeGroupBuyShipping) }) {
            is ApiResult.Success -> try {
                ApiResult.Success(result.data.toDomain())
            } catch (exception: YikePaymentContractException) {
                // The exception message becomes the error text, and a null message gives an empty
                // string.
                ApiResult.Error(422, exception.message.orEmpty())
            }
            is ApiResult.Error -> result
            is ApiResult.NetworkError -> result
            else -> ApiResult.NetworkError(NetworkErrorType.UNKNOWN, null)
        }
    }

    override suspend fun createRechargeOrder(
        amount: Money,
        clientRequestId: String,
        paymentMethod: YikePaymentMethod,
    ): ApiResult<YikeRechargeOrder> = withContext(dispatchers.io) {
        // The id must be 16 to 64 letters, digits, underscores or hyphens. A 10-character id is
        // rejected here with 400 before any network call is made.
        if (!CLIENT_REQUEST_ID.matches(clientRequestId)) {
            return@withContext ApiResult.Error(400, "充值请求标识无效")
        }
        val response = safeApiCall {
            api.createRechargeOrder(
                CreateYikeRechargeRequest(
                    amount.formatYuan(),
                    clientRequestId,
                    paymentMethod.wireValue,
                ),
            )
        }
        // Any non-success response is converted by asYikeResult into a result of the domain type.
        if (response !is ApiResult.Success) return@withContext response.asYikeResult()
        val order = try {
            // Validation runs before the token check, so a created order that fails validation
            // never triggers a token refresh.
            response.data.validateCreated(paymentMethod, false, nowMillis())
        } catch (exception: YikePaymentContractException) {
            return@withContext ApiResult.Error(422, exception.message.orEmpty())
        }
        // When a token is already present, no second request is made, but the deadline is still
        // checked against the current time.
        if (order.checkoutToken.isNotBlank()) {
            return@withContext try {
                ApiResult.Success(order.validateCheckoutDeadline(nowMillis()))
            } catch (exception: YikePaymentContractException) {
                ApiResult.Error(422, exception.message.orEmpty())
            }
        }
        // With a blank token, a fresh one is fetched by paymentNo, merged into the order, and the
        // deadline is checked again. A failed refresh is returned as its own error.
        when (val token = safeApiCall { api.refreshRechargeCheckoutToken(order.paymentNo) }) {
            is ApiResult.Success -> try {
                ApiResult.Success(
                    order.withRefreshedToken(token.data).validateCheckoutDeadline(nowMillis()),
                )
            } catch (exception: YikePaymentContractException) {
                ApiResult.Error(422, exception.message.orEmpty())
            }
            else -> token.asYikeResult()
        }
    }

    override suspend fun queryRechargeOrder(rechargeOrderNo: String): ApiResult<YikeRechargeOrder> =
        withContext(dispatchers.io) {
            // Blank numbers are refused locally. The number is also handed to toQueryDomain along
            // with the response.
            if (rechargeOrderNo.isBlank()) {
                return@withContext ApiResult.Error(400, "充值订单号缺失")
            }
            when (val result = safeApiCall { api.getRechargeOrder(rechargeOrderNo) }) {
                is ApiResult.Success -> try {
                    ApiResult.Success(result.data.toQueryDomain(rechargeOrderNo))
                } catch (exception: YikePaymentContractException) {
                    ApiResult.Error(422, exception.message.orEmpty())
                }
                is ApiResult.Error -> result
                is ApiResult.NetworkError -> result
                else -> ApiResult.NetworkError(NetworkErrorType.UNKNOWN, null)
            }
        }

    override suspend fun createBusinessOrder(
        sceneKey: PaymentSceneKey,
        businessOrderNo: String,
        paymentMethod: YikePaymentMethod,
        policySceneKey: PaymentSceneKey?,
        integralDeductionCount: Int?,
    ): ApiResult<YikeBusinessOrder> = withContext(dispatchers.io) {
        // Numbers with surrounding whitespace are refused rather than trimmed, so " A1" fails
        // while "A1" passes.
        if (businessOrderNo.isBlank() || businessOrderNo != businessOrderNo.trim()) {
            return@withContext ApiResult.Error(400, "业务订单号无效")
        }
        // The policy scene is sent only when it differs from the main scene, and the integral
        // deduction count only for MALL. Otherwise both are sent as null.
        val response = createBusinessOrderWithRecovery(
            CreateYikeBusinessOrderRequest(
                sceneKey.wireValue,
                businessOrderNo,
                paymentMethod.wireValue,
                policySceneKey?.takeIf { it != sceneKey }?.wireValue,
                integralDeductionCount.takeIf { sceneKey == PaymentSceneKey.MALL },
            ),
        )
        if (response !is ApiResult.Success) return@withContext response.asYikeResult()
        val order = try {
            // Validation uses the caller's policySceneKey as given, not the filtered value that
            // was sent in the request.
            response.data.validateCreatedBusinessOrder(
                policySceneKey,
                businessOrderNo,
                paymentMethod,
                nowMillis(),
            )
        } catch (exception: YikePaymentContractException) {
            return@withContext ApiResult.Error(422, exception.message.orEmpty())
        }
        if (order.checkoutToken.isNotBlank()) {
            return@withContext try {
                ApiResult.Success(order.validateCheckoutDeadline(nowMillis()))
            } catch (exception: YikePaymentContractException) {
                ApiResult.Error(422, exception.message.orEmpty())
            }
        }
        // Same refresh path as for recharge orders, but it uses the business-order token endpoint.
        when (val token = safeApiCall { api.refreshBusinessCheckoutToken(order.paymentNo) }) {
            is ApiResult.Success -> try {
                ApiResult.Success(
                    order.withRefreshedToken(token.data).validateCheckoutDeadline(nowMillis()),
                )
            } catch (exception: YikePaymentContractException) {
                ApiResult.Error(422, exception.message.orEmpty())
            }
            else -> token.asYikeResult()
        }
    }

    // Retries while the server reports the previous payment as still open.
    private suspend fun createBusinessOrderWithRecovery(
        request: CreateYikeBusinessOrderRequest,
    ): ApiResult<YikeBusinessOrderDto> {
        // With 3 attempts and a 5000 ms delay, a code of 4410 or 4411 on attempts 0 and 1 each
        // waits 5 s. If the third attempt returns such a code too, that code is returned with the
        // exhausted message after 10 s of waiting in total, with no wait after the last try.
        repeat(YIKE_RECOVERY_MAX_ATTEMPTS) { attempt ->
            val response = safeApiCall { api.createBusinessOrder(request) }
            // Success, network errors and any other error code end the loop at once and are
            // returned unchanged.
            if (response !is ApiResult.Error || response.code !in YIKE_RECOVERY_CODES) return response
            if (attempt == YIKE_RECOVERY_MAX_ATTEMPTS - 1) {
                return ApiResult.Error(response.code, YIKE_RECOVERY_EXHAUSTED_MESSAGE)
            }
            recoveryDelay(YIKE_RECOVERY_RETRY_DELAY_MS)
        }
        // Reached only if the loop finishes without returning, which the last-attempt check
        // prevents while the attempt count is at least 1.
        error("易科恢复重试状态无效")
    }

    override suspend fun queryBusinessOrder(
        paymentNo: String,
        expectedSceneKey: PaymentSceneKey,
        expectedBusinessOrderNo: String,
    ): ApiResult<YikeBusinessOrder> = withContext(dispatchers.io) {
        // Both identifiers must be non-blank. expectedSceneKey is not checked here and only goes
        // to toQueryBusinessOrder with the response.
        if (paymentNo.isBlank() || expectedBusinessOrderNo.isBlank()) {
            return@withContext ApiResult.Error(400, "支付订单信息缺失")
        }
        when (val result = safeApiCall { api.getBusinessOrder(paymentNo) }) {
            is ApiResult.Success -> try {
                ApiResult.Success(
                    result.data.toQueryBusinessOrder(
                        paymentNo,
                        expectedSceneKey,
                        expectedBusinessOrderNo,
                    ),
                )
            } catch (exception: YikePaymentContractException) {
                ApiResult.Error(422, exception.message.orEmpty())
            }
            is ApiResult.Error -> result
            is ApiResult.NetworkError -> result
            else -> ApiResult.NetworkError(NetworkErrorType.UNKNOWN, null)
        }
    }

    private companion object {
        const val YIKE_RECOVERY_MAX_ATTEMPTS = 3
        const val YIKE_RECOVERY_RETRY_DELAY_MS = 5_000L
        const val YIKE_RECOVERY_EXHAUSTED_MESSAGE = "原支付尚未关闭，请稍后重试或联系客服"
        /**
         * Only these server error codes trigger the retry in createBusinessOrderWithRecovery.
         */
        val YIKE_RECOVERY_CODES = setOf(4410, 4411)
        /**
         * The pattern is anchored at both ends, so the whole id must match, not just part of it.
         */
        val CLIENT_REQUEST_ID = Regex("""^[A-Za-z0-9_-]{16,64}$""")
    }
}
