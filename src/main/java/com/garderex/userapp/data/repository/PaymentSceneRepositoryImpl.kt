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
import com.garderex.userapp.data.remote.dto.PaymentMethodPolicyDto
import com.garderex.userapp.data.remote.dto.PaymentSceneAccountDto
import com.garderex.userapp.data.remote.dto.PaymentSceneAccountsDto
import com.garderex.userapp.data.remote.dto.PaymentSceneDto
import com.garderex.userapp.data.remote.dto.PaymentScenePolicyDto
import com.garderex.userapp.domain.model.PAYMENT_SCENE_POLICY_METHOD_CODES
import com.garderex.userapp.domain.model.PaymentMethodAvailability
import com.garderex.userapp.domain.model.PaymentMethodCode
import com.garderex.userapp.domain.model.PaymentMethodPolicy
import com.garderex.userapp.domain.model.PaymentPolicyContractException
import com.garderex.userapp.domain.model.PaymentScene
import com.garderex.userapp.domain.model.PaymentSceneAccount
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

/*
 * Converts payment scene policy and scene account responses into domain models. Policy mapping is
 * lenient: scenes and methods whose key, code or availability is not recognised are dropped, and
 * duplicates keep their first occurrence. Account mapping is strict: a missing, unknown,
 * mismatched or duplicate value throws PaymentPolicyContractException. mapContract turns that
 * exception into an HTTP 422 ApiResult.Error when it is raised while mapping a Success, passes
 * Error and NetworkError through unchanged, and rewraps Exception as an UNKNOWN NetworkError that
 * keeps its throwable.
 */

// Contract violations in a successful response are reported as HTTP 422 errors.
private inline fun <T, R> ApiResult<T>.mapContract(transform: (T) -> R): ApiResult<R> =
    when (this) {
        is ApiResult.Success -> try {
            // Only PaymentPolicyContractException is caught here, so any other exception thrown by
            // transform propagates to the caller.
            ApiResult.Success(transform(data))
        } catch (exception: PaymentPolicyContractException) {
            // A null exception message becomes an empty string.
            ApiResult.Error(code = 422, message = exception.message.orEmpty())
        }
        is ApiResult.Error -> this
        is ApiResult.NetworkError -> this
        is ApiResult.Exception -> ApiResult.NetworkError(NetworkErrorType.UNKNOWN, throwable)
    }

/**
 * A missing policyConfigured counts as true and missing scenes as an empty list; if two scenes map
 * to the same key, only the first is kept.
 */
internal fun PaymentScenePolicyDto.toDomain(): PaymentScenePolicy =
    PaymentScenePolicy(
        policyConfigured = policyConfigured ?: true,
        version = version,
        scenes = scenes.orEmpty()
            .mapNotNull { it.toDomain() }
            .distinctBy { it.key },
    )

private fun PaymentSceneDto.toDomain(): PaymentScene? {
    // A null sceneKey is looked up as an empty string, and the scene is skipped whenever the
    // lookup yields null.
    val key = PaymentSceneKey.fromWireValue(sceneKey.orEmpty()) ?: return null
    return PaymentScene(
        key = key,
        name = sceneName.orEmpty(),
        methods = methods.orEmpty()
            .mapNotNull { it.toDomain() }
            .distinctBy { it.code },
    )
}

/**
 * Returns null, which drops the method, when the code is unknown, when it is outside
 * PAYMENT_SCENE_POLICY_METHOD_CODES, or when availability is not exactly one of the two accepted
 * strings, which are matched case-sensitively.
 */
private fun PaymentMethodPolicyDto.toDomain(): PaymentMethodPolicy? {
    val methodCode = PaymentMethodCode.fromWireValue(code.orEmpty()) ?: return null
    if (methodCode !in PAYMENT_SCENE_POLICY_METHOD_CODES) return null
    val availability = when (availability) {
        "AVAILABLE" -> PaymentMethodAvailability.AVAILABLE
        "PENDING_INTEGRATION" -> PaymentMethodAvailability.PENDING_INTEGRATION
        else -> return null
    }
    // A null enabled means disabled, and the remaining fields are passed through as received.
    return PaymentMethodPolicy(
        code = methodCode,
        displayName = displayName.orEmpty(),
        availability = availability,
        enabled = enabled == true,
        isDefault = defaultMethod,
        sort = sort,
        feeRatePercent = feeRatePercent,
        expireMinutes = expireMinutes,
    )
}

/**
 * The scene in the response must equal the scene that was requested.
 */
private fun PaymentSceneAccountsDto.toDomain(expectedSceneKey: PaymentSceneKey): PaymentSceneAccounts {
    val sceneValue = sceneKey.requireValue("sceneKey")
    val sceneKey = PaymentSceneKey.fromWireValue(sceneValue)
        ?: throw PaymentPolicyContractException("场景账户包含未知场景：$sceneValue")
    if (sceneKey != expectedSceneKey) {
        throw PaymentPolicyContractException("场景账户与请求场景不匹配：$sceneValue")
    }
    // A null methods list is rejected, but an empty list is allowed and yields no accounts.
    val dtoItems = methods ?: throw PaymentPolicyContractException("场景账户缺少 methods")
    val accounts = dtoItems.map { it.toDomain() }
    // For example, two BANK_TRANSFER entries throw an exception naming BANK_TRANSFER.
    val duplicateMethod = accounts.groupBy { it.method }.entries.firstOrNull { it.value.size > 1 }
    if (duplicateMethod != null) {
        throw PaymentPolicyContractException("场景账户包含重复方式：${duplicateMethod.key.name}")
    }
    return PaymentSceneAccounts(sceneKey = sceneKey, methods = accounts)
}

private fun PaymentSceneAccountDto.toDomain(): PaymentSceneAccount {
    val codeValue = code.requireValue("methods[].code")
    val method = PaymentMethodCode.fromWireValue(codeValue)
        ?: throw PaymentPolicyContractException("场景账户包含未知方式：$codeValue")
    // Only the two transfer methods may carry account details.
    if (method != PaymentMethodCode.ALIPAY_TRANSFER && method != PaymentMethodCode.BANK_TRANSFER) {
        throw PaymentPolicyContractException("场景账户包含非转账方式：$codeValue")
    }
    return PaymentSceneAccount(
        method = method,
        accountRef = accountRef.requireValue("$codeValue.accountRef"),
        username = username.orEmpty(),
        account = account.orEmpty(),
        cardNumber = cardNumber.orEmpty(),
        bankName = bankName.orEmpty(),
        transferCode = transferCode.orEmpty(),
    )
}

/**
 * Returns the trimmed value, so " x " becomes "x"; null, empty or blank input throws with the
 * field label.
 */
private fun String?.requireValue(field: String): String =
    this?.trim()?.takeIf { it.isNotEmpty() }
        ?: throw PaymentPolicyContractException("支付策略字段无效：$field")
