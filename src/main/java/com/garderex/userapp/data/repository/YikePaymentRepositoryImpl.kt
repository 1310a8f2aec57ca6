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
import com.garderex.userapp.core.platform.parseAbsoluteIsoTimeMillis
import com.garderex.userapp.core.util.DispatcherProvider
import com.garderex.userapp.core.util.currentTimeMillis
import com.garderex.userapp.data.remote.api.YikePaymentApi
import com.garderex.userapp.data.remote.dto.CreateYikeBusinessOrderRequest
import com.garderex.userapp.data.remote.dto.CreateYikeRechargeRequest
import com.garderex.userapp.data.remote.dto.YikeBusinessOrderDto
import com.garderex.userapp.data.remote.dto.YikeCheckoutTokenDto
import com.garderex.userapp.data.remote.dto.YikePaymentChannelDto
import com.garderex.userapp.data.remote.dto.YikePaymentProjectionDto
import com.garderex.userapp.data.remote.dto.YikePaymentSceneDto
import com.garderex.userapp.data.remote.dto.YikeRechargeOrderDto
import com.garderex.userapp.domain.model.PaymentSceneKey
import com.garderex.userapp.domain.model.YikeBusinessOrder
import com.garderex.userapp.domain.model.YikePaymentChannel
import com.garderex.userapp.domain.model.YikePaymentContractException
import com.garderex.userapp.domain.model.YikePaymentMethod
import com.garderex.userapp.domain.model.YikePaymentProjection
import com.garderex.userapp.domain.model.YikePaymentScene
import com.garderex.userapp.domain.model.YikeRechargeOrder
import com.garderex.userapp.domain.repository.YikePaymentRepository
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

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
        amount: Long,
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
                    Money(amount).formatYuan(),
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
        policySceneKey: PaymentSceneKey,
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

/*
 * Converts payment DTOs from the network layer into domain models and checks each server response
 * against what the caller expected. Projection mapping drops scenes and channels whose wire keys
 * are not recognized and keeps the first of any duplicates. Creation responses, token refreshes
 * and order queries compare identifying fields such as app type, payment method, scene key and
 * order numbers with the expected values. Checkout tokens must have a future deadline with an
 * explicit UTC offset. Every failed check throws YikePaymentContractException, and when a
 * validator runs inside mapYikeContract's transform, that failure reaches the caller as
 * ApiResult.Error with code 422.
 */

// 成功结果经 transform 映射；契约校验失败转为 422 错误结果，其余错误原样透传。
private inline fun <T, R> ApiResult<T>.mapYikeContract(transform: (T) -> R): ApiResult<R> = when (this) {
    is ApiResult.Success -> try {
        // Only YikePaymentContractException is caught here; any other exception thrown by
        // transform propagates to the caller.
        ApiResult.Success(transform(data))
    } catch (error: YikePaymentContractException) {
        // A null exception message becomes an empty string, so the Error body is never null.
        ApiResult.Error(422, error.message.orEmpty())
    }
    is ApiResult.Error -> this
    is ApiResult.NetworkError -> this
    else -> ApiResult.NetworkError(NetworkErrorType.UNKNOWN, null)
}

/**
 * Passes Error and NetworkError through with an unchecked cast that relies on type erasure. A
 * Success throws IllegalStateException via error(), so successes have to be mapped separately, for
 * example through mapYikeContract.
 */
@Suppress("UNCHECKED_CAST")
private fun <T> ApiResult<*>.asYikeResult(): ApiResult<T> = when (this) {
    is ApiResult.Error -> this as ApiResult<T>
    is ApiResult.NetworkError -> this as ApiResult<T>
    is ApiResult.Success<*> -> error("\u6210\u529f\u7ed3\u679c\u5fc5\u987b\u5355\u72ec\u6620\u5c04")
    else -> ApiResult.NetworkError(NetworkErrorType.UNKNOWN, null)
}

/**
 * Any other ApiResult variant becomes an UNKNOWN network error with no cause.
 */
fun YikePaymentProjectionDto.toDomain(): YikePaymentProjection = YikePaymentProjection(
    configVersion = configVersion?.let {
        // A JSON null gives null, and a primitive gives its unquoted content, so 3 and "3" both
        // yield "3". An object or array falls back to its JSON text.
        if (it is JsonNull) null else (it as? JsonPrimitive)?.contentOrNull ?: it.toString()
    },
    // 未知 sceneKey 忽略；同 key 的重复项保留首条。
    scenes = scenes.orEmpty()
        .mapNotNull { scene -> scene.toDomain() }
        .distinctBy { scene -> scene.key },
)

private fun YikePaymentSceneDto.toDomain(): YikePaymentScene? {
    // A missing key is passed as an empty string; whenever fromWireValue returns null, the scene
    // is dropped by the caller's mapNotNull.
    val sceneKey = PaymentSceneKey.fromWireValue(this.sceneKey.orEmpty()) ?: return null
    return YikePaymentScene(
        key = sceneKey,
        name = this.sceneName.orEmpty(),
        available = this.available == true,
        feeRatePercent = feeRatePercent,
        expireMinutes = expireMinutes,
        // 未知 paymentMethod 同样忽略；同 method 的重复项保留首条。
        channels = channels.orEmpty()
            .mapNotNull { channel -> channel.toDomain() }
            .distinctBy { channel -> channel.paymentMethod },
    )
}

private fun YikePaymentChannelDto.toDomain(): YikePaymentChannel? {
    // Unrecognized or missing methods return null and the channel is dropped. In the boolean
    // flags, null counts as false.
    val method = YikePaymentMethod.fromWireValue(this.paymentMethod.orEmpty()) ?: return null
    return YikePaymentChannel(
        paymentMethod = method,
        displayName = this.displayName.orEmpty(),
        available = this.available == true,
        payerReady = this.payerReady == true,
        orderCreatable = this.orderCreatable == true,
        orderScopedCreatable = this.orderScopedCreatable == true,
        reasonCode = reasonCode,
        feeRatePercent = feeRatePercent,
        expireMinutes = expireMinutes,
    )
}

// 创建响应须与预期支付方式一致；requireToken 为真或响应带有收银凭证时，校验其截止时间。
private fun YikeRechargeOrderDto.validateCreated(
    expectedMethod: YikePaymentMethod,
    requireToken: Boolean,
    nowMillis: Long,
): YikeRechargeOrder {
    // appType must be equal, so a missing appType fails unless the expected one is also null.
    // paymentMethod may be absent, but if present it must equal the expected wire value.
    if (
        this.appType != expectedMethod.appType ||
        this.paymentMethod?.let { it != expectedMethod.wireValue } == true
    ) {
        throw YikePaymentContractException("\u652f\u4ed8\u6e20\u9053\u54cd\u5e94\u4e0d\u5339\u914d\uff0c\u8bf7\u91cd\u65b0\u53d1\u8d77")
    }
    // paymentNo and rechargeOrderNo are mandatory. An unparsable principalAmount becomes null
    // instead of failing. paymentMethod is taken from the expected method, not from the response.
    return YikeRechargeOrder(
        paymentNo = requireYikeValue(paymentNo, "paymentNo"),
        rechargeOrderNo = requireYikeValue(rechargeOrderNo, "rechargeOrderNo"),
        checkoutToken = checkoutToken.orEmpty(),
        checkoutTokenExpiresAt = checkoutTokenExpiresAt.orEmpty(),
        paymentMethod = expectedMethod,
        principalAmount = principalAmount?.let { runCatching { Money.ofYuan(it) }.getOrNull() },
        paymentStatus = paymentStatus.orEmpty(),
        credited = credited,
        creditStatus = creditStatus.orEmpty(),
    ).also { order ->
        if (requireToken || order.checkoutToken.isNotBlank()) {
            // The check either throws or passes, and its return value is not used. With
            // requireToken set and a blank token, it throws the missing-token exception.
            order.validateCheckoutDeadline(nowMillis)
        }
    }
}

private fun YikeRechargeOrder.withRefreshedToken(refreshed: YikeCheckoutTokenDto): YikeRechargeOrder {
    // paymentNo must match exactly, with no trimming. A mismatch rejects the refresh before any
    // field is copied.
    if (refreshed.paymentNo != paymentNo) {
        throw YikePaymentContractException("\u6536\u94f6\u51ed\u8bc1\u5237\u65b0\u7ed3\u679c\u65e0\u6548\uff0c\u8bf7\u91cd\u65b0\u53d1\u8d77\u652f\u4ed8")
    }
    // copy keeps every other field of the existing order; the new token and its expiry must each
    // be non-blank with no surrounding whitespace.
    return copy(
        checkoutToken = requireYikeValue(refreshed.checkoutToken, "checkoutToken"),
        checkoutTokenExpiresAt = requireYikeValue(refreshed.checkoutTokenExpiresAt, "checkoutTokenExpiresAt"),
    )
}

/**
 * Same rules as the recharge variant, applied to a business order.
 */
private fun YikeBusinessOrder.withRefreshedToken(refreshed: YikeCheckoutTokenDto): YikeBusinessOrder {
    if (refreshed.paymentNo != paymentNo) {
        throw YikePaymentContractException("\u6536\u94f6\u51ed\u8bc1\u5237\u65b0\u7ed3\u679c\u65e0\u6548\uff0c\u8bf7\u91cd\u65b0\u53d1\u8d77\u652f\u4ed8")
    }
    return copy(
        checkoutToken = requireYikeValue(refreshed.checkoutToken, "checkoutToken"),
        checkoutTokenExpiresAt = requireYikeValue(refreshed.checkoutTokenExpiresAt, "checkoutTokenExpiresAt"),
    )
}

// 截止时间须带明确的时区偏移，且晚于当前时间。
private fun YikeRechargeOrder.validateCheckoutDeadline(nowMillis: Long): YikeRechargeOrder {
    // A blank token fails first, with its own message, before the deadline is inspected.
    if (checkoutToken.isBlank()) throw YikePaymentContractException("\u6536\u94f6\u51ed\u8bc1\u7f3a\u5931\uff0c\u8bf7\u91cd\u65b0\u53d1\u8d77\u652f\u4ed8")
    // The offset must end the string as Z or as ±hh:mm, so "+08:00" passes while "+0800" and a
    // bare local time fail.
    val hasExplicitUtcOffset = checkoutTokenExpiresAt.endsWith("Z") ||
        Regex("""[+-]\d{2}:\d{2}$""").containsMatchIn(checkoutTokenExpiresAt)
    // A blank expiry skips parsing and stays null, which the next check rejects.
    val expiresAt = checkoutTokenExpiresAt.takeIf(String::isNotBlank)
        ?.let(::parseAbsoluteIsoTimeMillis)
    // The deadline must be strictly later than nowMillis; an expiry equal to now counts as
    // expired.
    if (!hasExplicitUtcOffset || expiresAt == null || expiresAt <= nowMillis) {
        throw YikePaymentContractException("\u6536\u94f6\u4e0a\u4e0b\u6587\u622a\u6b62\u65f6\u95f4\u65e0\u6548\uff0c\u8bf7\u91cd\u65b0\u53d1\u8d77\u652f\u4ed8")
    }
    return this
}

/**
 * Same checks as the recharge variant: non-blank token, explicit offset, and a deadline later than
 * nowMillis.
 */
private fun YikeBusinessOrder.validateCheckoutDeadline(nowMillis: Long): YikeBusinessOrder {
    if (checkoutToken.isBlank()) throw YikePaymentContractException("\u6536\u94f6\u51ed\u8bc1\u7f3a\u5931\uff0c\u8bf7\u91cd\u65b0\u53d1\u8d77\u652f\u4ed8")
    val hasExplicitUtcOffset = checkoutTokenExpiresAt.endsWith("Z") ||
        Regex("""[+-]\d{2}:\d{2}$""").containsMatchIn(checkoutTokenExpiresAt)
    val expiresAt = checkoutTokenExpiresAt.takeIf(String::isNotBlank)
        ?.let(::parseAbsoluteIsoTimeMillis)
    if (!hasExplicitUtcOffset || expiresAt == null || expiresAt <= nowMillis) {
        throw YikePaymentContractException("\u6536\u94f6\u4e0a\u4e0b\u6587\u622a\u6b62\u65f6\u95f4\u65e0\u6548\uff0c\u8bf7\u91cd\u65b0\u53d1\u8d77\u652f\u4ed8")
    }
    return this
}

private fun YikeBusinessOrderDto.validateCreatedBusinessOrder(
    expectedResponseSceneKey: PaymentSceneKey,
    expectedBusinessOrderNo: String,
    expectedMethod: YikePaymentMethod,
    nowMillis: Long,
): YikeBusinessOrder {
    // Same app-type and payment-method rule as for recharge creation: appType must be equal, and
    // paymentMethod, if present, must match.
    if (
        this.appType != expectedMethod.appType ||
        this.paymentMethod?.let { it != expectedMethod.wireValue } == true
    ) {
        throw YikePaymentContractException("\u652f\u4ed8\u6e20\u9053\u54cd\u5e94\u4e0d\u5339\u914d\uff0c\u8bf7\u91cd\u65b0\u53d1\u8d77")
    }
    // An absent or unrecognized scene key gives null and is tolerated; only a recognized key
    // different from the expected one fails.
    val responseSceneKey = this.sceneKey?.let(PaymentSceneKey::fromWireValue)
    if (responseSceneKey != null && responseSceneKey != expectedResponseSceneKey) {
        throw YikePaymentContractException("\u652f\u4ed8\u573a\u666f\u54cd\u5e94\u4e0d\u5339\u914d\uff0c\u8bf7\u91cd\u65b0\u53d1\u8d77")
    }
    // A missing or blank order number defaults to the expected one, so only a present, different
    // value is rejected.
    val responseBusinessOrderNo = this.businessOrderNo?.takeIf(String::isNotBlank) ?: expectedBusinessOrderNo
    if (responseBusinessOrderNo != expectedBusinessOrderNo) {
        throw YikePaymentContractException("\u4e1a\u52a1\u8ba2\u5355\u54cd\u5e94\u4e0d\u5339\u914d\uff0c\u8bf7\u91cd\u65b0\u53d1\u8d77")
    }

    // The scene key and order number always come from the expected values, not from the response.
    return YikeBusinessOrder(
        paymentNo = requireYikeValue(paymentNo, "paymentNo"),
        sceneKey = expectedResponseSceneKey,
        businessOrderNo = expectedBusinessOrderNo,
        checkoutToken = checkoutToken.orEmpty(),
        checkoutTokenExpiresAt = checkoutTokenExpiresAt.orEmpty(),
        paymentMethod = expectedMethod,
        paymentStatus = paymentStatus.orEmpty(),
        fulfillmentStatus = fulfillmentStatus.orEmpty(),
    ).also { order ->
        if (order.checkoutToken.isNotBlank()) {
            // Unlike recharge creation, there is no requireToken here: the deadline is checked
            // only when a token came back.
            order.validateCheckoutDeadline(nowMillis)
        }
    }
}

/**
 * Query matching is stricter than creation: paymentNo, sceneKey and businessOrderNo must all be
 * present, free of surrounding whitespace and equal to the expected values.
 */
private fun YikeBusinessOrderDto.toQueryBusinessOrder(
    expectedPaymentNo: String,
    expectedSceneKey: PaymentSceneKey,
    expectedBusinessOrderNo: String,
): YikeBusinessOrder {
    val actualPaymentNo = requireYikeValue(paymentNo, "paymentNo")
    if (actualPaymentNo != expectedPaymentNo) {
        throw YikePaymentContractException("\u652f\u4ed8\u8ba2\u5355\u67e5\u8be2\u7ed3\u679c\u4e0d\u5339\u914d")
    }
    // A missing or padded key fails in requireYikeValue; a well-formed but unrecognized key fails
    // here.
    val actualSceneKey = PaymentSceneKey.fromWireValue(requireYikeValue(sceneKey, "sceneKey"))
        ?: throw YikePaymentContractException("\u652f\u4ed8\u573a\u666f\u67e5\u8be2\u7ed3\u679c\u65e0\u6548")
    if (actualSceneKey != expectedSceneKey) {
        throw YikePaymentContractException("\u652f\u4ed8\u573a\u666f\u67e5\u8be2\u7ed3\u679c\u4e0d\u5339\u914d")
    }
    val actualBusinessOrderNo = requireYikeValue(businessOrderNo, "businessOrderNo")
    if (actualBusinessOrderNo != expectedBusinessOrderNo) {
        throw YikePaymentContractException("\u4e1a\u52a1\u8ba2\u5355\u67e5\u8be2\u7ed3\u679c\u4e0d\u5339\u914d")
    }
    // A missing or unrecognized paymentMethod falls back to ALIPAY, because the elvis applies
    // after fromWireValue as well. No deadline check is done on query results.
    return YikeBusinessOrder(
        paymentNo = actualPaymentNo,
        sceneKey = actualSceneKey,
        businessOrderNo = actualBusinessOrderNo,
        checkoutToken = checkoutToken.orEmpty(),
        checkoutTokenExpiresAt = checkoutTokenExpiresAt.orEmpty(),
        paymentMethod = paymentMethod?.let(YikePaymentMethod.Companion::fromWireValue)
            ?: YikePaymentMethod.ALIPAY,
        paymentStatus = paymentStatus.orEmpty(),
        fulfillmentStatus = fulfillmentStatus.orEmpty(),
    )
}

private fun YikeRechargeOrderDto.toQueryDomain(expectedRechargeOrderNo: String): YikeRechargeOrder {
    // An absent method defaults to ALIPAY, but a present, unrecognized one throws. For example, a
    // null value gives ALIPAY, while an unknown string raises the invalid-channel exception.
    val actualMethod = paymentMethod?.let(YikePaymentMethod.Companion::fromWireValue)
        ?: if (paymentMethod == null) YikePaymentMethod.ALIPAY else
            throw YikePaymentContractException("\u5145\u503c\u8ba2\u5355\u652f\u4ed8\u6e20\u9053\u65e0\u6548")
    // Only the recharge order number is strictly matched here; paymentNo is optional in query
    // results.
    val actualRechargeOrderNo = requireYikeValue(rechargeOrderNo, "rechargeOrderNo")
    if (actualRechargeOrderNo != expectedRechargeOrderNo) {
        throw YikePaymentContractException("\u5145\u503c\u8ba2\u5355\u67e5\u8be2\u7ed3\u679c\u4e0d\u5339\u914d")
    }
    // The amount follows the same lenient parsing as in creation: an unparsable value becomes
    // null.
    return YikeRechargeOrder(
        paymentNo = paymentNo.orEmpty(),
        rechargeOrderNo = actualRechargeOrderNo,
        checkoutToken = checkoutToken.orEmpty(),
        checkoutTokenExpiresAt = checkoutTokenExpiresAt.orEmpty(),
        paymentMethod = actualMethod,
        principalAmount = principalAmount?.let { runCatching { Money.ofYuan(it) }.getOrNull() },
        paymentStatus = paymentStatus.orEmpty(),
        credited = credited,
        creditStatus = creditStatus.orEmpty(),
    )
}

// 值须非空白，且不带首尾空白。
private fun requireYikeValue(value: String?, field: String): String {
    // null, blank and padded values all fail. For example, "abc" passes, while " abc" and ""
    // throw, with the field name appended to the message.
    val normalized = value?.takeIf { it.isNotBlank() && it == it.trim() }
    return normalized ?: throw YikePaymentContractException("\u6613\u79d1\u652f\u4ed8\u5b57\u6bb5\u65e0\u6548\uff1a$field")
}
