/*
 * Builds the app's balance-recharge configuration from the legacy mini-program config and a
 * resolved payment scene. When the scene is unconfigured, the transfer methods, legacy accounts
 * and any Yike channels returned by the expander make up the list. Otherwise the scene policies
 * decide the methods, the default and the fee rate, and scene accounts supply the transfer
 * targets. The minimum amount comes from the legacy config on both paths.
 */
package com.garderex.userapp.data.repository

import com.garderex.userapp.core.money.Money
import com.garderex.userapp.core.money.Weight
import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.core.network.NetworkErrorType
import com.garderex.userapp.core.network.appJson
import com.garderex.userapp.core.network.safeApiCall
import com.garderex.userapp.core.util.AppLog
import com.garderex.userapp.core.util.DispatcherProvider
import com.garderex.userapp.data.local.SessionDao
import com.garderex.userapp.data.remote.api.MiniProgramConfigApi
import com.garderex.userapp.data.remote.api.UploadApi
import com.garderex.userapp.data.remote.api.UserApi
import com.garderex.userapp.data.remote.api.WalletApi
import com.garderex.userapp.data.remote.dto.MetalTradeListDto
import com.garderex.userapp.data.remote.dto.MiniProgramConfigDto
import com.garderex.userapp.data.remote.dto.RechargeRecordDto
import com.garderex.userapp.data.remote.dto.TransferAccountDto
import com.garderex.userapp.data.remote.dto.WalletConditionRecordDto
import com.garderex.userapp.data.remote.dto.WithdrawRecordDto
import com.garderex.userapp.domain.model.DirectAlipayRechargeOrder
import com.garderex.userapp.domain.model.MetalType
import com.garderex.userapp.domain.model.PaymentMethodAvailability
import com.garderex.userapp.domain.model.PaymentMethodCode
import com.garderex.userapp.domain.model.PaymentMethodPolicy
import com.garderex.userapp.domain.model.PaymentPolicyContractException
import com.garderex.userapp.domain.model.PaymentSceneAccount
import com.garderex.userapp.domain.model.PaymentSceneKey
import com.garderex.userapp.domain.model.RechargeAccount
import com.garderex.userapp.domain.model.RechargeConfig
import com.garderex.userapp.domain.model.RechargeMethod
import com.garderex.userapp.domain.model.ResolvedPaymentScene
import com.garderex.userapp.domain.model.UserAccount
import com.garderex.userapp.domain.model.WalletActivityRecord
import com.garderex.userapp.domain.model.WalletBalance
import com.garderex.userapp.domain.model.WalletRecordPage
import com.garderex.userapp.domain.model.WalletRecordTab
import com.garderex.userapp.domain.model.WithdrawalConfig
import com.garderex.userapp.domain.model.YikePaymentProjection
import com.garderex.userapp.domain.model.expandAvailableYikeChannels
import com.garderex.userapp.domain.model.resolve
import com.garderex.userapp.domain.repository.PaymentSceneRepository
import com.garderex.userapp.domain.repository.WalletRepository
import com.garderex.userapp.domain.repository.YikePaymentRepository
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.jsonObject
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

fun resolveRechargeConfig(
    legacy: MiniProgramConfigDto,
    resolved: ResolvedPaymentScene,
    sceneAccounts: List<PaymentSceneAccount>,
    yikeProjection: YikePaymentProjection? = null,
): RechargeConfig {
    // A legacy lowest that is null, fails Money.ofYuan or is not above zero fen falls back to
    // Money.ofFen(10_000).
    val lowest = legacy.lowest
        ?.let { runCatching { Money.ofYuan(it) }.getOrNull() }
        ?.takeIf { money -> money.fen > 0L } ?: Money.ofFen(10_000)
    // Non-numeric text or a rate outside 0..100 becomes 0.0, so "150" and "abc" both yield 0.0.
    val legacyAliFeeRate = legacy.appRechargeAlipayFeeRate?.toDoubleOrNull()
        ?.takeIf { it >= 0.0 && it <= 100.0 } ?: 0.0
    val legacyDirectEnabled = legacy.appRechargeAlipayEnabled == true && !legacy.appRechargeAlipayCode.isNullOrBlank()
    // Legacy direct Alipay also needs a parseable fee rate within 0..100.
    val legacyDirectAvailable = legacyDirectEnabled &&
        legacy.appRechargeAlipayFeeRate?.toDoubleOrNull()?.let { it >= 0.0 && it <= 100.0 } == true
    if (!resolved.configured) {
        // A single synthetic YIKE_ALIPAY policy, marked available and default, is expanded with
        // the projection. Only the returned codes that map to a recharge method become the Yike
        // entries.
        val yikeMethods = expandAvailableYikeChannels(
            listOf(rechargePolicy(PaymentMethodCode.YIKE_ALIPAY, true)),
            PaymentSceneKey.BALANCE_RECHARGE,
            yikeProjection,
        ).mapNotNull { it.code.toRechargeMethod() }
        // The two transfer methods always come first. Direct Alipay is added only when no Yike
        // method came back, so defaultMethod here is always ALIPAY_TRANSFER.
        val methods = buildList {
            add(RechargeMethod.ALIPAY_TRANSFER)
            add(RechargeMethod.BANK_TRANSFER)
            if (yikeMethods.isNotEmpty()) {
                addAll(yikeMethods)
            } else if (legacyDirectAvailable) add(RechargeMethod.ALIPAY_DIRECT)
        }
        return RechargeConfig(
            methods = methods,
            defaultMethod = methods.firstOrNull(),
            unifiedScene = false,
            alipayAccounts = parseLegacyRechargeAccounts(legacy.alipayList, RechargeMethod.ALIPAY_TRANSFER),
            bankAccounts = parseLegacyRechargeAccounts(legacy.bankCardList, RechargeMethod.BANK_TRANSFER),
            lowestAmount = lowest,
            appAlipayEnabled = methods.contains(RechargeMethod.ALIPAY_DIRECT),
            appAlipayFeeRate = legacyAliFeeRate,
        )
    }
    val policies = expandAvailableYikeChannels(
        methods = resolved.methods,
        scene = PaymentSceneKey.BALANCE_RECHARGE,
        projection = yikeProjection,
    )
    // BALANCE is dropped. ALIPAY_DIRECT is kept only when legacy direct Alipay is enabled with a
    // non-blank code; unlike the legacy path, its fee rate need not parse.
    val appMethods = policies.mapNotNull { policy ->
        when (policy.code) {
            PaymentMethodCode.ALIPAY_TRANSFER -> RechargeMethod.ALIPAY_TRANSFER
            PaymentMethodCode.BANK_TRANSFER -> RechargeMethod.BANK_TRANSFER
            PaymentMethodCode.ALIPAY_DIRECT -> RechargeMethod.ALIPAY_DIRECT.takeIf { legacyDirectEnabled }
            PaymentMethodCode.BALANCE -> null
            PaymentMethodCode.YIKE_ALIPAY -> RechargeMethod.YIKE_ALIPAY
            PaymentMethodCode.YIKE_WECHAT -> RechargeMethod.YIKE_WECHAT
        }
    }
    val defaultCode = policies.firstOrNull { it.isDefault }?.code
    // If the default policy's method was filtered out, the first remaining method is used. For
    // example, a default of ALIPAY_DIRECT with legacy direct disabled and policies [BANK_TRANSFER,
    // ALIPAY_DIRECT] gives BANK_TRANSFER. The result is null when no method survives.
    val defaultMethod = defaultCode?.toRechargeMethod()?.takeIf { it in appMethods } ?: appMethods.firstOrNull()
    // Only the first ALIPAY_DIRECT policy supplies the rate, with the same 0..100 check and 0.0
    // fallback as the legacy rate.
    val aliFeeRate = policies.firstOrNull { it.code == PaymentMethodCode.ALIPAY_DIRECT }
        ?.feeRatePercent
        ?.toDoubleOrNull()
        ?.takeIf { it >= 0.0 && it <= 100.0 } ?: 0.0
    return RechargeConfig(
        methods = appMethods,
        defaultMethod = defaultMethod,
        unifiedScene = true,
        alipayAccounts = if (RechargeMethod.ALIPAY_TRANSFER in appMethods) {
            sceneAccounts.toRechargeAccounts(PaymentMethodCode.ALIPAY_TRANSFER)
        } else {
            emptyList()
        },
        bankAccounts = if (RechargeMethod.BANK_TRANSFER in appMethods) {
            sceneAccounts.toRechargeAccounts(PaymentMethodCode.BANK_TRANSFER)
        } else {
            emptyList()
        },
        lowestAmount = lowest,
        appAlipayEnabled = RechargeMethod.ALIPAY_DIRECT in appMethods,
        appAlipayFeeRate = aliFeeRate,
    )
}

/**
 * Creates an AVAILABLE policy with the fixed label "在线支付" and null trailing fields, used only to
 * seed the legacy Yike expansion.
 */
private fun rechargePolicy(code: PaymentMethodCode, isDefault: Boolean) = PaymentMethodPolicy(
    code,
    "在线支付",
    PaymentMethodAvailability.AVAILABLE,
    true,
    isDefault,
    null,
    null,
    null,
)

/**
 * Decodes a JSON array of transfer accounts. Blank input and malformed JSON both give an empty
 * list instead of an error.
 */
private fun parseLegacyRechargeAccounts(raw: String?, method: RechargeMethod): List<RechargeAccount> {
    val trimmed = raw?.trim().orEmpty()
    if (trimmed.isEmpty()) return emptyList()
    val deserialized = runCatching {
        appJson.decodeFromString(ListSerializer(TransferAccountDto.serializer()), trimmed)
    }
    val dtos = deserialized.getOrDefault(emptyList())
    // Only entries with isShow explicitly false are hidden, and null counts as shown, so every
    // kept account has isDefaultCopy true.
    return dtos.filter { it.isShow != false }.map { account ->
        RechargeAccount(
            id = account.id.orEmpty(),
            method = method,
            account = account.account.orEmpty(),
            accountNumber = account.cardNumber.orEmpty(),
            username = account.username.orEmpty(),
            bankName = account.bankName.orEmpty(),
            transferCode = account.code.orEmpty(),
            isDefaultCopy = account.isShow != false,
            sortOrder = account.sort,
            specify = account.goldBarMallType,
        )
    }
}

/**
 * Keeps scene accounts of the given method and carries accountRef over as sceneAccountRef. A code
 * with no recharge method throws PaymentPolicyContractException, but only when some account
 * matches it.
 */
private fun List<PaymentSceneAccount>.toRechargeAccounts(code: PaymentMethodCode): List<RechargeAccount> =
    filter { it.method == code }.map { account ->
        RechargeAccount(
            sceneAccountRef = account.accountRef,
            method = code.toRechargeMethod() ?: throw PaymentPolicyContractException("场景账户包含不支持的充值方式：${code.name}"),
            account = account.account,
            accountNumber = account.cardNumber,
            username = account.username,
            bankName = account.bankName,
            transferCode = account.transferCode,
        )
    }

/**
 * Because the when is exhaustive, a new PaymentMethodCode stops compilation here until it is
 * mapped. BALANCE has no recharge counterpart.
 */
private fun PaymentMethodCode.toRechargeMethod(): RechargeMethod? = when (this) {
    PaymentMethodCode.ALIPAY_TRANSFER -> RechargeMethod.ALIPAY_TRANSFER
    PaymentMethodCode.BANK_TRANSFER -> RechargeMethod.BANK_TRANSFER
    PaymentMethodCode.ALIPAY_DIRECT -> RechargeMethod.ALIPAY_DIRECT
    PaymentMethodCode.YIKE_ALIPAY -> RechargeMethod.YIKE_ALIPAY
    PaymentMethodCode.YIKE_WECHAT -> RechargeMethod.YIKE_WECHAT
    PaymentMethodCode.BALANCE -> null
}

/*
 * Implements the wallet repository over several remote APIs, turning loosely typed server
 * responses into domain models and every outcome into an ApiResult. Most methods switch to the IO
 * dispatcher and then either wrap the work in safeApiCall, or use runCatching and fold, where a
 * response code of 0 means success, any other code becomes an Error carrying the server message,
 * and a thrown exception becomes a NetworkError. Reads that need the logged-in user get the userId
 * from the session store first and return a 401 Error before making any request. Recharge
 * configuration combines a legacy config, a payment-scene policy, scene accounts and a
 * yikePaymentRepository projection, fetched one after another, and the first failure stops the
 * rest.
 */

/**
 * Holds no mutable state, so every method depends only on its arguments, the session store and the
 * injected APIs.
 */
class WalletRepositoryImpl(
    internal val api: WalletApi,
    internal val userApi: UserApi,
    internal val sessionDao: SessionDao,
    internal val configApi: MiniProgramConfigApi,
    internal val uploadApi: UploadApi,
    private val paymentSceneRepository: PaymentSceneRepository,
    private val yikePaymentRepository: YikePaymentRepository,
    private val dispatchers: DispatcherProvider,
) : WalletRepository {

    override suspend fun getBalance(): ApiResult<WalletBalance> = withContext(dispatchers.io) {
        // With no session, the 401 is returned before either wallet request is sent.
        val userId = sessionDao.getSession()?.userId
            ?: return@withContext ApiResult.Error(401, "未登录，无法拉取钱包余额")
        safeApiCall {
            // The two requests run one after the other inside the same safeApiCall, so if the
            // first fails the second is never sent.
            val totalRes = api.getCurrentUser()
            val user = extractData(totalRes)

            val stableRes = api.getUserStable(userId)
            val stable = extractData(stableRes)

            // The stable payload may be null, and each asset and metal weight then falls back to
            // zero instead of failing the balance.
            WalletBalance(
                balance = user.money.toMoneyOrZero(),
                totalAsset = stable?.totalWorth().toMoneyOrZero(),
                availableAsset = stable?.ableWorth().toMoneyOrZero(),
                moneyGram = stable?.moneyGram.toWeightOrZero(),
                goldMaterial = stable?.yellowNum.toWeightOrZero(),
                palladiumMaterial = stable?.twoNum.toWeightOrZero(),
                silverMaterial = stable?.silverNum.toWeightOrZero()
            )
        }
    }

    override suspend fun getAccounts(): ApiResult<List<UserAccount>> = withContext(dispatchers.io) {
        safeApiCall {
            // A null data list on either call is treated as empty, so the result can be an empty
            // list rather than an error.
            val type = api.getAccountType().data ?: emptyList()
            val list = api.getAccountList().data ?: emptyList()
            val typeMap = type.associate { it.type to it.name }
            list.map { it.toDomain(typeMap) }
        }
    }

    override suspend fun getBankNames(): ApiResult<List<String>> = withContext(dispatchers.io) {
        safeApiCall {
            val bankJson = api.getBankList().data
                ?: throw IllegalStateException("钱包银行列表响应 data 为 null")
            // Keeps only non-null, non-blank names; distinct keeps the first occurrence, so the
            // server's order is preserved.
            val dtos = appJson.decodeFromJsonElement<List<BankTypeDto>>(bankJson)
            dtos.mapNotNull { it.name }.filter { it.isNotBlank() }.distinct()
        }
    }

    override suspend fun getWithdrawalConfig(): ApiResult<WithdrawalConfig> = withContext(dispatchers.io) {
        safeApiCall {
            val dto = extractData(api.getWithdrawalConfig())
            // The server's number field is read as the minimum amount, and its mark field becomes
            // the remark.
            WithdrawalConfig(
                minimumAmount = dto.number.toMoneyOrZero(),
                daysWeek = dto.daysWeek,
                startTime = dto.startTime,
                endTime = dto.endTime,
                remark = dto.mark
            )
        }
    }

    override suspend fun saveAccount(
        type: String,
        name: String,
        number: String,
        bankName: String,
        isDefault: Boolean,
        id: Long?,
        bankProvince: String?,
        bankCity: String?,
        bankBranch: String?
    ): ApiResult<Unit> = withContext(dispatchers.io) {
        safeApiCall {
            // A null id means create; any id means update that account.
            val isAdd = id == null
            // The type list is fetched on every save because the caller passes the type's display
            // name, and this maps it back to the server's numeric code.
            val textType = api.getAccountType().data ?: emptyList()
            val idToType = textType.associate { it.name to it.type }
            val addParams = AccountAddDto(
                accountType = idToType[type]?.toString() ?: "1",
                bankName = bankName,
                bankBaseDetail = "",
                bankBranchDetail = bankBranch.orEmpty(),
                bankProvince = bankProvince.orEmpty(),
                bankCity = bankCity.orEmpty(),
                bankArea = null,
                realname = name,
                number = number,
                mark = name,
                annex = ""
            )
            if (isAdd) {
                api.addAccount(addParams)
            } else {
                // The id goes both inside the body and as a separate argument to setAccount.
                api.setAccount(addParams.copy(id = id), id = id)
            }
        }
    }

    override suspend fun setDefaultAccount(id: Long): ApiResult<Unit> = withContext(dispatchers.io) {
        safeApiCall { api.setDefaultAccount(SetDefaultAccountDto(id)) }
    }

    override suspend fun deleteAccount(id: Long): ApiResult<Unit> = withContext(dispatchers.io) {
        safeApiCall { api.deleteAccount(DeleteAccountDto(id)) }
    }

    override suspend fun withdraw(
        amount: Money,
        received: Money,
        balance: Money,
        account: UserAccount,
        couponId: Long?
    ): ApiResult<Unit> = withContext(dispatchers.io) {
        // Builds the body as one ampersand-joined key=value string, for example
        // account_id=7&price=…&number=…&amount=…&from=user_app, with the coupon pair added only
        // when couponId is set.
        runCatching {
            val payload = RequestBody.create(
                "multipart/form-data".toMediaTypeOrNull(),
                buildString {
                    // The server key price carries the requested amount, number carries the amount
                    // received and amount carries the current balance.
                    append("account_id=${account.id}")
                    append("&price=${amount.toServiceString()}")
                    append("&number=${received.toServiceString()}")
                    append("&amount=${balance.toServiceString()}")
                    couponId?.let { append("&price_coupon_id=$it") }
                    append("&from=user_app")
                }
            )
            api.withdraw(payload)
        }.fold(
            onSuccess = { response ->
                if (response.code == 0) {
                    ApiResult.Success(Unit)
                } else {
                    // A non-zero code becomes an Error with a generic code and the server's
                    // message, so callers can tell a business rejection from a transport failure.
                    ApiResult.Error(NetworkErrorType.ErrorCode.UNKNOWN, response.message)
                }
            },
            onFailure = {
                ApiResult.NetworkError(classifyThrowable(it), it)
            }
        )
    }

    override suspend fun getWithdrawHistory(page: Int): ApiResult<List<WithdrawRecordDto>> = withContext(dispatchers.io) {
        safeApiCall {
            // The page size is fixed at 10 here, unlike getWalletRecords, which takes the size as
            // a parameter.
            val response = api.getWalletRecords(
                type = WalletRecordTab.WITHDRAW.recordType(),
                page = page,
                limit = 10
            )
            val data = response.data
            if (response.code != 0 || data == null) {
                // A blank server message is swapped for the fallback text, so the thrown message
                // is never empty.
                throw IllegalStateException(response.message.ifBlank { null } ?: "提现记录响应 data 为 null")
            }
            data.toJsonArray()
                .decodeEachRecord<WithdrawRecordDto>("提现记录")
        }
    }

    override suspend fun getRechargeHistory(page: Int): ApiResult<List<RechargeRecordDto>> = withContext(dispatchers.io) {
        safeApiCall {
            val response = api.getWalletRecords(
                type = WalletRecordTab.RECHARGE.recordType(),
                page = page,
                limit = 10
            )
            val data = response.data
            if (response.code != 0 || data == null) {
                throw IllegalStateException(response.message.ifBlank { null } ?: "充值记录响应 data 为 null")
            }
            data.toJsonArray()
                .decodeEachRecord<RechargeRecordDto>("充值记录")
        }
    }

    override suspend fun getRechargeConfig(): ApiResult<RechargeConfig> = withContext(dispatchers.io) {
        // The legacy config is loaded first, and any failure there returns before the policy is
        // asked for.
        val legacyResult = safeApiCall {
            fetchLegacyRechargeConfig()
        }
        val legacy = when (legacyResult) {
            is ApiResult.Success -> legacyResult.data
            is ApiResult.Error -> return@withContext legacyResult
            is ApiResult.NetworkError -> return@withContext legacyResult
            is ApiResult.Exception -> return@withContext ApiResult.NetworkError(
                NetworkErrorType.UNKNOWN,
                legacyResult.throwable,
            )
        }
        val projection = paymentSceneRepository.getPolicy()
        val policy = when (projection) {
            is ApiResult.Success -> projection.data
            is ApiResult.Error -> return@withContext projection
            is ApiResult.NetworkError -> return@withContext projection
            is ApiResult.Exception -> return@withContext ApiResult.NetworkError(
                NetworkErrorType.UNKNOWN,
                projection.throwable,
            )
        }
        // A policy that breaks its contract for this scene becomes a 422 Error carrying the
        // exception message.
        val scene = try {
            policy.resolve(PaymentSceneKey.BALANCE_RECHARGE)
        } catch (error: PaymentPolicyContractException) {
            return@withContext ApiResult.Error(422, error.message.orEmpty())
        }
        // Methods only count when the scene is configured.
        val accountCodes = scene.methods.takeIf { scene.configured }.orEmpty()
            .map { it.code }
            .filter {
                // Only the two manual transfer methods need receiving accounts, so only they
                // trigger the accounts request.
                it == PaymentMethodCode.ALIPAY_TRANSFER ||
                    it == PaymentMethodCode.BANK_TRANSFER
            }
        // When the scene is unconfigured or lists no transfer method, the accounts request is
        // skipped. For example, a configured scene listing only BANK_TRANSFER fetches accounts,
        // while one listing only YIKE_ALIPAY does not.
        val accountMethods = if (accountCodes.isEmpty()) {
            emptyList()
        } else {
            when (val accounts = paymentSceneRepository.getAccounts(PaymentSceneKey.BALANCE_RECHARGE)) {
                is ApiResult.Success -> accounts.data.methods
                is ApiResult.Error -> return@withContext accounts
                is ApiResult.NetworkError -> return@withContext accounts
                is ApiResult.Exception -> return@withContext ApiResult.NetworkError(
                    NetworkErrorType.UNKNOWN,
                    accounts.throwable,
                )
            }
        }
        // A configured scene without Yike Alipay skips the projection lookup; its failures are ignored.
        val yikeProjection = if (
            scene.configured &&
            scene.methods.none { it.code == PaymentMethodCode.YIKE_ALIPAY }
        ) {
            // An unconfigured scene still reaches the projection lookup, because the skip needs
            // both configured and no YIKE_ALIPAY method.
            null
        } else {
            (yikePaymentRepository.getProjection() as? ApiResult.Success)?.data
        }
        // resolveRechargeConfig can also throw the contract exception, which is mapped to the same
        // 422 Error as the scene lookup.
        try {
            ApiResult.Success(
                resolveRechargeConfig(
                    legacy = legacy,
                    scene = scene,
                    accountMethods = accountMethods,
                    yikePayProjection = yikeProjection,
                ),
            )
        } catch (error: PaymentPolicyContractException) {
            ApiResult.Error(422, error.message.orEmpty())
        }
    }

    override suspend fun uploadRechargeVoucher(
        bytes: ByteArray,
        fileName: String,
        mimeType: String,
    ): ApiResult<String> = withContext(dispatchers.io) {
        safeApiCall {
            // Sends the bytes as one multipart part named file, using the caller's filename and
            // MIME type; an unparseable MIME type gives a null media type.
            val part = MultipartBody.Part.createFormData(
                name = "file",
                filename = fileName,
                body = bytes.toRequestBody(mimeType.toMediaTypeOrNull()),
            )
            val resolvedUrl = uploadApi.uploadVoucher(part)
            // An empty URL counts as a failure even if the upload request itself succeeded,
            // because require throws inside safeApiCall.
            require(resolvedUrl.isNotBlank()) { "充值凭证上传成功但未返回图片地址" }
            resolvedUrl
        }.also { result ->
            val networkError = result as? ApiResult.NetworkError
            val cause = networkError?.cause
            val exceptionType = result::class.simpleName
            val causeType = cause?.let { it::class.simpleName }
            // Cuts the message at the first question mark and keeps at most 180 characters, so a
            // URL's query string is not written to the log.
            val sanitizedMessage = cause?.message?.substringBefore('?')?.take(180)
            // Drops the first line of the stack trace text, which repeats the exception line, and
            // joins the next four frames with a vertical bar.
            val shallowStack = cause?.stackTraceToString()
                ?.lineSequence()
                ?.drop(1)
                ?.take(4)
                ?.joinToString(" | ")
            AppLog.d(
                "RechargeUpload",
                "Result=$exceptionType, cause=$causeType, detail=$sanitizedMessage, frames=${shallowStack.orEmpty()}",
            )
        }
    }

    override suspend fun submitRechargeTransfer(
        method: RechargeMethod,
        amount: Money,
        orderNo: String,
        voucherUrl: String,
        account: RechargeAccount?,
    ): ApiResult<Unit> = withContext(dispatchers.io) {
        runCatching {
            val payload = RequestBody.create(
                "multipart/form-data".toMediaTypeOrNull(),
                buildString {
                    // pager is always sent with an empty value.
                    append("price=${amount.toServiceString()}")
                    append("&pay_type=${method.payType.serviceValue}")
                    append("&order_sn=$orderNo")
                    append("&doc=$voucherUrl")
                    append("&pager=")
                    // The three account fields are sent only when an account is given, and all
                    // three are taken from that one account.
                    account?.let { payAccount ->
                        append("&alipay=${payAccount.alipayAccount}")
                        append("&bank=${payAccount.bankAccount}")
                        append("&number=${payAccount.bankNumber}")
                    }
                }
            )
            api.submitTransferRecharge(payload)
        }.fold(
            onSuccess = { response ->
                if (response.code == 0) {
                    ApiResult.Success(Unit)
                } else {
                    ApiResult.Error(NetworkErrorType.ErrorCode.UNKNOWN, response.message)
                }
            },
            onFailure = {
                ApiResult.NetworkError(classifyThrowable(it), it)
            }
        )
    }

    override suspend fun getWalletRecords(
        tab: WalletRecordTab,
        page: Int,
        pageSize: Int
    ): ApiResult<WalletRecordPage> = withContext(dispatchers.io) {
        // Every tab needs a session, though only the buy and sell branch uses the userId.
        val userId = sessionDao.getSession()?.userId
            ?: return@withContext ApiResult.Error(401, "未登录，请前往登录后访问")
        safeApiCall {
            // Buy and sell records come embedded in the user's stable payload, so this branch
            // pages them locally instead of asking the server for a page.
            if (tab == WalletRecordTab.BUY_MATERIAL || tab == WalletRecordTab.SELL_MATERIAL) {
                val buySell = api.getUserStable(userId)
                val buyData = buySell.data
                if (buySell.code != 0 || buyData == null) {
                    throw IllegalStateException(
                        "Wallet buy/sell records rejected: code=${buySell.code}"
                    )
                }
                val buyList = buyData.record.toObjectArray()
                val totalSize = buyList.size
                // Pages start at 1. For example, page 2 with pageSize 10 gives 10, so items 10 to
                // 19 are returned while totalSize is the length of the full list; page 0 would
                // pass a negative count to drop, which throws.
                val buySellFrom = (page - 1) * pageSize
                val buySellItems = buyList
                    .drop(buySellFrom)
                    .take(pageSize)
                    .mapIndexed { index, item ->
                        item.decodeWalletConditionRecord("$page:${buySellFrom + index}")
                            .toActivityRecord(tab, page, buySellFrom + index)
                    }
                WalletRecordPage(items = buySellItems, totalSize = totalSize)
            } else {
                val response = api.getWalletRecords(
                    type = tab.recordType(),
                    page = page,
                    limit = pageSize
                )
                val pagePayload = response.data
                if (response.code != 0 || pagePayload == null) {
                    throw IllegalStateException(response.message.ifBlank { null }
                        ?: "流水记录响应 data 为 null")
                }
                WalletRecordPage(
                    items = pagePayload.record.toObjectArray().mapIndexedNotNull { index, record ->
                        record.decodeNullableWalletConditionRecord("$page:$index")
                            ?.toActivityRecord(tab, page, index)
                    },
                    totalSize = pagePayload.totalSize.toIntOrNull() ?: 0
                )
            }
        }
    }

    override suspend fun buyMetal(amount: Money, metalType: MetalType): ApiResult<Unit> = withContext(dispatchers.io) {
        runCatching {
            api.buy(
                BuyRequestDto(
                    yellowPrice = amount.toServiceString(),
                    pagerStatement = "1",
                    pager = metalType.recordValue.toLongOrNull() ?: 1L
                )
            )
        }.fold(
            onSuccess = { response ->
                if (response.code == 0) {
                    ApiResult.Success(Unit)
                } else {
                    ApiResult.Error(NetworkErrorType.ErrorCode.UNKNOWN, response.message)
                }
            },
            onFailure = { ApiResult.NetworkError(classifyThrowable(it), it) }
        )
    }

    override suspend fun rechargePreOrder(amount: Money, payType: String): ApiResult<String> = withContext(dispatchers.io) {
        // Passes the service string of the amount and the pay type straight through, and returns
        // whatever the API call returns.
        safeApiCall { api.rechargePreOrder(amount.toServiceString(), payType) }
    }

    override suspend fun createDirectAlipayRechargeOrder(
        clientRequestId: String,
        amount: Money,
    ): ApiResult<DirectAlipayRechargeOrder> = withContext(dispatchers.io) {
        safeApiCall {
            val data = extractData(
                api.createDirectAlipayRechargeOrder(
                    DirectAlipayRechargeRequestDto(
                        clientRequestId = clientRequestId,
                        amount = amount.toServiceString(),
                    )
                )
            )
            // payurl may be a JSON object or a string holding one; a string that, once trimmed,
            // does not start with an opening brace, or that is any other kind of element, makes
            // the order fail.
            val payload = when (val raw = data["payurl"]) {
                is JsonObject -> raw
                is JsonPrimitive -> raw.contentOrNull
                    ?.takeIf { it.trim().startsWith("{") }
                    ?.let(appJson::parseToJsonElement)
                    ?.jsonObject
                    ?: throw IllegalStateException("支付宝充值下单响应 payurl 不是支付参数")
                else -> throw IllegalStateException("支付宝充值下单响应 payurl 不是支付参数")
            }
            DirectAlipayRechargeOrder(
                orderNo = requireNotNull(data.stringAt("order_sn", "orderNo", "out_trade_no")?.takeIf { it.isNotBlank() }),
                stringPayload = appJson.encodeToString(payload),
            )
        }
    }

    override suspend fun queryDirectAlipayRechargeResult(orderNo: String): ApiResult<Boolean> = withContext(dispatchers.io) {
        safeApiCall {
            val data = extractData(
                api.queryDirectAlipayRechargeResult(
                    DirectAlipayRechargeResultRequestDto(orderNo = orderNo)
                )
            )
            // true when any of three boolean flags is true or status equals success in any letter
            // case; anything else gives false, which means only that payment is not confirmed, not
            // that it failed.
            data.booleanAt("isok", "isOk", "success") == true ||
                data.stringAt("status")?.equals("success", ignoreCase = true) == true
        }
    }

    override suspend fun getMetalTradeList(page: Int): ApiResult<MetalTradeListDto> = withContext(dispatchers.io) {
        runCatching { api.getMetalTradeList(page = page) }.fold(
            onSuccess = { response ->
                val data = response.data
                if (response.code == 0 && data != null) {
                    ApiResult.Success(data)
                } else {
                    ApiResult.Error(NetworkErrorType.ErrorCode.UNKNOWN, response.message)
                }
            },
            onFailure = { ApiResult.NetworkError(classifyThrowable(it), it) }
        )
    }

    override suspend fun exchangeMetal(
        weightCg: Weight,
        metalType: MetalType,
        expectedAmount: Money?
    ): ApiResult<Unit> = withContext(dispatchers.io) {
        runCatching {
            api.withdrawAuto(
                WithdrawAutoRequestDto(
                    pagerStatement = "1",
                    pager = metalType.recordValue.toLongOrNull() ?: 1L,
                    price = weightCg.toServiceString(),
                    from = "user_app",
                    yellowPrice = expectedAmount?.takeUnless { it.isZero }?.toServiceString(),
                    sellMoney = expectedAmount?.takeUnless { it.isZero }?.toServiceString()
                )
            )
        }.fold(
            onSuccess = { response ->
                if (response.code == 0) {
                    ApiResult.Success(Unit)
                } else {
                    ApiResult.Error(NetworkErrorType.ErrorCode.UNKNOWN, response.message)
                }
            },
            onFailure = { ApiResult.NetworkError(classifyThrowable(it), it) }
        )
    }

    override suspend fun transferMaterial(
        metalType: MetalType,
        weightGrams: String,
        phone: String,
        realName: String
    ): ApiResult<Unit> = withContext(dispatchers.io) {
        runCatching {
            api.convert(
                ConvertRequestDto(
                    pagerStatement = "1",
                    pager = metalType.recordValue.toLongOrNull() ?: 1L,
                    price = weightGrams,
                    phone = phone,
                    realName = realName
                )
            )
        }.fold(
            onSuccess = { response ->
                if (response.code == 0) {
                    ApiResult.Success(Unit)
                } else {
                    ApiResult.Error(NetworkErrorType.ErrorCode.UNKNOWN, response.message)
                }
            },
            onFailure = { ApiResult.NetworkError(classifyThrowable(it), it) }
        )
    }

    override suspend fun sellMaterial(
        metalType: MetalType,
        weightGrams: String,
        expectedAmount: Money,
        payPassword: String?
    ): ApiResult<Unit> = withContext(dispatchers.io) {
        runCatching {
            api.withdrawAuto(
                WithdrawAutoRequestDto(
                    pagerStatement = "1",
                    pager = metalType.recordValue.toLongOrNull() ?: 1L,
                    price = weightGrams,
                    pwd = payPassword?.ifBlank { null },
                    from = "user_app",
                    yellowPrice = expectedAmount.takeUnless { it.isZero }?.toServiceString(),
                    sellMoney = expectedAmount.takeUnless { it.isZero }?.toServiceString()
                )
            )
        }.fold(
            onSuccess = { response ->
                if (response.code == 0) {
                    ApiResult.Success(Unit)
                } else {
                    ApiResult.Error(NetworkErrorType.ErrorCode.UNKNOWN, response.message)
                }
            },
            onFailure = { ApiResult.NetworkError(classifyThrowable(it), it) }
        )
    }

    // Unparseable weights are skipped instead of failing the whole mapping.
    private fun MutableMap<MetalType, Weight>.putWeight(type: MetalType, raw: String?) {
        // Null or blank text adds nothing, and a later call for the same metal type replaces the
        // earlier weight.
        if (raw.isNullOrBlank()) return
        runCatching { Weight.ofGramsRoundDown(raw) }
            .getOrNull()
            ?.let { put(type, it) }
    }

    private fun WalletConditionRecordDto.toActivityRecord(
        tab: WalletRecordTab,
        page: Int,
        index: Int,
    ): WalletActivityRecord {
        // A metal code outside 1 to 3, or a null one, gets the unknown label.
        val metalTypeLabel = when (metalType) {
            1 -> "黄金"
            2 -> "钯金"
            3 -> "白银"
            else -> "未知"
        }
        // Only status codes 0, 1 and 6 have labels, and the label is shown only on the storage and
        // deduction tabs.
        val statusLabel = when (status) {
            0 -> "待审核"
            1 -> "已完成"
            6 -> "驳回"
            else -> "未知状态"
        }
        val primaryText = when (tab) {
            WalletRecordTab.TRANSACTION -> {
                // Any pm other than 0, null included, counts as income. For example, pm 0 with
                // number 12.00 gives "- 12.00".
                val sign = if (pm == 0) "-" else "+"
                "$sign ${number.orEmpty()}"
            }
            else -> price.orEmpty()
        }
        // Strips one leading plus and then one leading minus after trimming, so "+1.5" becomes
        // "1.5".
        val normalizedWeight = weight
            ?.trim()
            ?.removePrefix("+")
            ?.removePrefix("-")
            .orEmpty()
        // The id starts with the tab name so it stays unique across tabs. Without a server id it
        // falls back to page, index, order number and create time, for example WITHDRAW with page
        // 2, index 3, order A1 and no create time gives WITHDRAW:2:3:A1:.
        return WalletActivityRecord(
            id = "${tab.name}:${id?.takeIf { it.isNotBlank() } ?: "$page:$index:${orderNo.orEmpty()}:${createTime.orEmpty()}"}",
            tab = tab,
            title = when (tab) {
                WalletRecordTab.TRANSACTION -> title.orEmpty()
                WalletRecordTab.RECHARGE -> "充值记录"
                WalletRecordTab.BUY_MATERIAL,
                WalletRecordTab.SELL_MATERIAL -> comeFor.orEmpty()
                WalletRecordTab.STORAGE -> comeFor?.takeIf { it.isNotBlank() } ?: "入库"
                WalletRecordTab.MATERIAL_DEDUCTION -> remark?.takeIf { it.isNotBlank() } ?: "出库"
                WalletRecordTab.WITHDRAW -> "提现记录"
            },
            orderNo = orderNo?.trim().orEmpty(),
            status = status ?: 0,
            statusText = when (tab) {
                WalletRecordTab.STORAGE,
                WalletRecordTab.MATERIAL_DEDUCTION -> statusLabel
                else -> ""
            },
            failMsg = failMsg.orEmpty(),
            primaryText = primaryText,
            secondaryText = normalizedWeight,
            metalTypeLabel = metalTypeLabel,
            realTimePrice = realTimePrice.orEmpty(),
            timeText = if (tab == WalletRecordTab.TRANSACTION) addTime.orEmpty() else createTime.orEmpty(),
            remark = when (tab) {
                WalletRecordTab.BUY_MATERIAL,
                WalletRecordTab.SELL_MATERIAL,
                WalletRecordTab.STORAGE -> remark.orEmpty()

                else -> mark.orEmpty()
            },
        )
    }

    // Accepts arrays, objects or primitives; a primitive may itself hold serialized JSON.
    internal fun parseImageList(element: JsonElement?): List<String> {
        // Accepts an array, an object or a primitive. For example, the string ["a","b"] is parsed
        // and gives a and b, malformed JSON gives an empty list, and a nested array inside an
        // array gives no entry.
        return when (element) {
            null, JsonNull -> emptyList()
            is JsonArray -> element.mapNotNull { it.imageText() }
            is JsonObject -> listOfNotNull(element.imageText())
            is JsonPrimitive -> {
                val content = element.contentOrNull.orEmpty().trim()
                if (content.startsWith("[") || content.startsWith("{")) {
                    // Recursion is limited in practice, because the parsed element is an array or
                    // object, and those branches do not parse strings again.
                    runCatching { parseImageList(appJson.parseToJsonElement(content)) }
                        .getOrDefault(emptyList())
                } else {
                    listOfNotNull(content.takeIf { it.isNotBlank() })
                }
            }
        }
    }

    private fun JsonElement.imageText(): String? {
        // For an object, returns the first non-blank value found under url, then src, then image.
        return when (this) {
            is JsonPrimitive -> contentOrNull?.trim()?.takeIf { it.isNotBlank() }
            is JsonObject -> listOf("url", "src", "image")
                .firstNotNullOfOrNull { key ->
                    (this[key] as? JsonPrimitive)?.contentOrNull?.trim()?.takeIf { it.isNotBlank() }
                }
            else -> null
        }
    }

}

private fun Double?.toMoneyOrZero(): Money = when {
    // Converts to whole cents by rounding, so a value of 19.99, which becomes 1998.9999999999998
    // after multiplying by 100, still gives 1999 cents rather than 1998.
    this == null -> Money.ZERO
    // NaN or infinity throws instead of becoming zero, so the whole mapping fails.
    !isFinite() -> throw IllegalStateException("Wallet money must be finite: $this")
    else -> Money.fromCent(kotlin.math.round(this * 100.0).toLong())
}

private fun String?.toWeightOrZero(): Weight =
    this?.takeIf { it.isNotBlank() }?.let(Weight::ofGramsRoundDown) ?: Weight.ZERO

private fun UserAccountListItemDto.toDomain(typeMap: Map<Int, String>): UserAccount {
    // A type code that is missing or not a number skips the lookup and goes to the text heuristics
    // below.
    val accountTypeKey = accountType?.trim()?.toIntOrNull()
    val type = accountTypeKey?.let(typeMap::get)
        ?: when {
            // mark is checked before bankName, and anything that matches no rule is labelled a
            // bank card.
            mark?.contains("支付宝") == true -> "支付宝"
            mark?.contains("银行") == true -> "银行卡"
            bankName?.contains("支付宝") == true -> "支付宝"
            bankName?.isNotBlank() == true -> "银行卡"
            else -> "银行卡"
        }
    return UserAccount(
        id = id ?: stableId((bankName ?: mark ?: "user") + server),
        accountType = type,
        accountName = realname ?: mark ?: "未填写",
        accountNumber = number ?: "",
        bankName = bankName ?: "未填写",
        status = status,
        server = server ?: "",
        mark = mark ?: "",
        addDate = addDate ?: "",
        updateDate = updateDate ?: "",
        platformBankId = bank
    )
}
