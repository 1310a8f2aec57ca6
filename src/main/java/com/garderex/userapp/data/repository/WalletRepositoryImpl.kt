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
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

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
        val yikeMethods = listOf(rechargePolicy(PaymentMethodCode.YIKE_ALIPAY, true)).expandAvailableYikeChannels(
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
            availableMethods = methods,
            defaultMethod = methods.firstOrNull(),
            policyConfigured = false,
            alipayAccounts = parseLegacyRechargeAccounts(legacy.alipayList, RechargeMethod.ALIPAY_TRANSFER),
            bankAccounts = parseLegacyRechargeAccounts(legacy.bankCardList, RechargeMethod.BANK_TRANSFER),
            minimumAmount = lowest,
            directAlipayEnabled = methods.contains(RechargeMethod.ALIPAY_DIRECT),
            directAlipayFeeRatePercent = legacyAliFeeRate,
        )
    }
    val policies = resolved.methods.expandAvailableYikeChannels(
        sceneKey = PaymentSceneKey.BALANCE_RECHARGE,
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
        availableMethods = appMethods,
        defaultMethod = defaultMethod,
        policyConfigured = true,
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
        minimumAmount = lowest,
        directAlipayEnabled = RechargeMethod.ALIPAY_DIRECT in appMethods,
        directAlipayFeeRatePercent = aliFeeRate,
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
    // kept account has isShow true.
    return dtos.filter { it.isShow != false }.map { account ->
        RechargeAccount(
            id = account.id.orEmpty(),
            method = method,
            account = account.account.orEmpty(),
            cardNumber = account.cardNumber.orEmpty(),
            username = account.username.orEmpty(),
            bankName = account.bankName.orEmpty(),
            code = account.code.orEmpty(),
            isShow = account.isShow != false,
            sort = account.sort,
            goldBarMallTypes = account.goldBarMallType,
        )
    }
}

/**
 * Keeps scene accounts of the given method and carries accountRef over. A code
 * with no recharge method throws PaymentPolicyContractException, but only when some account
 * matches it.
 */
private fun List<PaymentSceneAccount>.toRechargeAccounts(code: PaymentMethodCode): List<RechargeAccount> =
    filter { it.method == code }.map { account ->
        RechargeAccount(
            accountRef = account.accountRef,
            method = code.toRechargeMethod() ?: throw PaymentPolicyContractException("场景账户包含不支持的充值方式：${code.name}"),
            account = account.account,
            cardNumber = account.cardNumber,
            username = account.username,
            bankName = account.bankName,
            code = account.transferCode,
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
 * dispatcher and then wrap the work in safeApiCall, so a business failure becomes an Error carrying
 * the server's code and message and a thrown exception becomes a NetworkError; the write calls
 * check their input first and return a 400 Error without a request. Reads that need the logged-in
 * user get the userId from the session store first and return a 401 Error before making any
 * request. Recharge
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
        // The two requests run one after the other inside the same safeApiCall, so if the
        // first fails the second is never sent.
        safeApiCall { GetBalanceLambda(this@WalletRepositoryImpl, userId)() }
    }

    override suspend fun getAccounts(): ApiResult<List<UserAccount>> = withContext(dispatchers.io) {
        safeApiCall { GetAccountsApiBlock(this@WalletRepositoryImpl)() }
    }

    override suspend fun getBankNames(): ApiResult<List<String>> = withContext(dispatchers.io) {
        safeApiCall { GetBankNamesLambda(this@WalletRepositoryImpl)() }
    }

    override suspend fun getWithdrawalConfig(): ApiResult<WithdrawalConfig> = withContext(dispatchers.io) {
        safeApiCall { WithdrawalConfigFetcher(this@WalletRepositoryImpl)() }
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
            AccountSaver(
                this@WalletRepositoryImpl, type, bankName, bankProvince.orEmpty(), bankCity.orEmpty(),
                bankBranch.orEmpty(), name, number, isDefault, id,
            )()
        }
    }

    override suspend fun setDefaultAccount(id: Long): ApiResult<Unit> = withContext(dispatchers.io) {
        safeApiCall { DefaultAccountSetter(this@WalletRepositoryImpl, id)() }
    }

    override suspend fun deleteAccount(id: Long): ApiResult<Unit> = withContext(dispatchers.io) {
        safeApiCall { DeleteAccountApiBlock(this@WalletRepositoryImpl, id)() }
    }

    override suspend fun withdraw(
        amount: Money,
        received: Money,
        balance: Money,
        account: UserAccount,
        couponId: Long?
    ): ApiResult<Unit> = withContext(dispatchers.io) {
        // Builds the body as one ampersand-joined key=value string, for example
        withdrawResult(amount.fen, balance.fen, received.fen, account, couponId)
    }

    override suspend fun getWithdrawHistory(page: Int): ApiResult<List<WithdrawRecordDto>> = withContext(dispatchers.io) {
        safeApiCall { WithdrawHistoryFetcher(this@WalletRepositoryImpl, page)() }
    }

    override suspend fun getRechargeHistory(page: Int): ApiResult<List<RechargeRecordDto>> = withContext(dispatchers.io) {
        safeApiCall { GetRechargeHistoryLambda(this@WalletRepositoryImpl, page)() }
    }

    override suspend fun getRechargeConfig(): ApiResult<RechargeConfig> = withContext(dispatchers.io) {
        // The legacy config is loaded first, and any failure there returns before the policy is
        // asked for.
        val legacyResult = safeApiCall {
            GetRechargeConfigLegacyResultLambda(this@WalletRepositoryImpl)()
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
                    resolved = scene,
                    sceneAccounts = accountMethods,
                    yikeProjection = yikeProjection,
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
            // Sends the bytes as one file part, using the caller's filename and MIME type.
            val resolvedUrl = uploadRechargeVoucherUrl(bytes, fileName, mimeType)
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
        account: RechargeAccount,
    ): ApiResult<Unit> = withContext(dispatchers.io) {
        submitRechargeTransferChecked(amount.fen, orderNo, voucherUrl, account, method)
    }

    override suspend fun getWalletRecords(
        tab: WalletRecordTab,
        page: Int,
        pageSize: Int
    ): ApiResult<WalletRecordPage> = withContext(dispatchers.io) {
        // Every tab needs a session, though only the buy and sell branch uses the userId.
        val userId = sessionDao.getSession()?.userId
            ?: return@withContext ApiResult.Error(401, "未登录，请前往登录后访问")
        safeApiCall { GetWalletRecordsLambda(this@WalletRepositoryImpl, tab, page, pageSize, userId)() }
    }

    override suspend fun buyMetal(amount: Money, metalType: MetalType): ApiResult<Unit> = withContext(dispatchers.io) {
        BuyMetalBlock(this@WalletRepositoryImpl, amount.fen, metalType)()
    }

    override suspend fun rechargePreOrder(amount: Money, payType: String): ApiResult<String> = withContext(dispatchers.io) {
        // Passes the service string of the amount and the pay type straight through, and returns
        // whatever the API call returns.
        safeApiCall { RechargePreOrderRequest(this@WalletRepositoryImpl, amount, payType)() }
    }

    override suspend fun createDirectAlipayRechargeOrder(
        clientRequestId: String,
        amount: Money,
    ): ApiResult<DirectAlipayRechargeOrder> = withContext(dispatchers.io) {
        safeApiCall { CreateDirectAlipayRechargeOrderApiBlock(this@WalletRepositoryImpl, clientRequestId, amount.fen)() }
    }

    override suspend fun queryDirectAlipayRechargeResult(orderNo: String): ApiResult<Boolean> = withContext(dispatchers.io) {
        // false means only that payment is not confirmed, not that it failed.
        safeApiCall { DirectAlipayRechargeQuery(this@WalletRepositoryImpl, orderNo)() }
    }

    override suspend fun getMetalTradeList(page: Int): ApiResult<MetalTradeListDto> = withContext(dispatchers.io) {
        safeApiCall { GetMetalTradeListLambda(this@WalletRepositoryImpl, page)() }
    }

    override suspend fun exchangeMetal(
        weightCg: Long,
        metalType: MetalType,
        expectedAmount: Money?
    ): ApiResult<Unit> = withContext(dispatchers.io) {
        ExchangeMetalBlock(this@WalletRepositoryImpl, weightCg, metalType, expectedAmount)()
    }

    override suspend fun transferMaterial(
        metalType: MetalType,
        weightGrams: String,
        phone: String,
        realName: String
    ): ApiResult<Unit> = withContext(dispatchers.io) {
        transferMaterialChecked(weightGrams, phone, realName, metalType)
    }

    override suspend fun sellMaterial(
        metalType: MetalType,
        weightGrams: String,
        expectedAmount: Money,
        payPassword: String
    ): ApiResult<Unit> = withContext(dispatchers.io) {
        SellMaterialAttempt(weightGrams, expectedAmount, payPassword, this@WalletRepositoryImpl, metalType)()
    }

    // Unparseable weights are skipped instead of failing the whole mapping.
    internal fun putWeight(map: MutableMap<MetalType, Weight>, type: MetalType, raw: String?) {
        // Null or blank text adds nothing, and a later call for the same metal type replaces the
        // earlier weight.
        if (raw.isNullOrBlank()) return
        runCatching { Weight.ofGramsRoundDown(raw) }
            .getOrNull()
            ?.let { map.put(type, it) }
    }

    internal fun WalletConditionRecordDto.toActivityRecord(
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
            key = "${tab.name}:${id?.takeIf { it.isNotBlank() } ?: "$page:$index:${orderNo.orEmpty()}:${createTime.orEmpty()}"}",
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
            statusMessage = when (tab) {
                WalletRecordTab.STORAGE,
                WalletRecordTab.MATERIAL_DEDUCTION -> statusLabel
                else -> ""
            },
            failMessage = failMsg.orEmpty(),
            amount = primaryText,
            weight = normalizedWeight,
            metalTypeName = metalTypeLabel,
            realTimePrice = realTimePrice.orEmpty(),
            createTime = if (tab == WalletRecordTab.TRANSACTION) addTime.orEmpty() else createTime.orEmpty(),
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
