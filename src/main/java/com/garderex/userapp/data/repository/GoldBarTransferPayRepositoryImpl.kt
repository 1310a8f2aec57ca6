/*
 * Gathers what a gold-bar transfer payment needs and submits the order. It reads one config,
 * decodes its Alipay and bank-card lists from JSON strings, picks one row from each for the given
 * mall type, and reads a default Alipay code from a per-metal JSON bucket. It also uploads
 * transfer vouchers and creates orders. Transfer orders are confirmed straight after creation
 * unless their code is "sihu". Each public call runs on the IO dispatcher inside safeApiCall and
 * returns an ApiResult.
 */
package com.garderex.userapp.data.repository

import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.core.network.appJson
import com.garderex.userapp.core.network.safeApiCall
import com.garderex.userapp.core.util.DispatcherProvider
import com.garderex.userapp.data.remote.api.GoldBarCreateOrderRequest
import com.garderex.userapp.data.remote.api.GoldBarOrderListApi
import com.garderex.userapp.data.remote.api.MiniProgramConfigApi
import com.garderex.userapp.data.remote.api.UploadApi
import com.garderex.userapp.data.remote.dto.TransferAccountDto
import com.garderex.userapp.domain.model.GoldBarTransferInfo
import com.garderex.userapp.domain.model.TransferAccount
import com.garderex.userapp.domain.repository.GoldBarOrderSubmitParams
import com.garderex.userapp.domain.repository.GoldBarOrderSubmitResult
import com.garderex.userapp.domain.repository.GoldBarTransferPayRepository

import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject

class GoldBarTransferPayRepositoryImpl(
    private val configApi: MiniProgramConfigApi,
    private val uploadApi: UploadApi,
    private val orderApi: GoldBarOrderListApi,
    private val dispatchers: DispatcherProvider,
) : GoldBarTransferPayRepository {

    /**
     * The mall type is turned into a string because row tags and bucket keys are matched as
     * strings; for example, mall type 2 looks up rows tagged with "2" and the bucket under key
     * "2".
     */
    override suspend fun loadTransferInfo(goldBarMallType: Int): ApiResult<GoldBarTransferInfo> =
        withContext(dispatchers.io) {
            safeApiCall {
                val dto = configApi.getConfig()
                val alipayList = parseList(dto.alipayList)
                val bankList = parseList(dto.bankCardList)
                val st = goldBarMallType.toString()
                // Either account can be null when its list is empty, missing or unparseable, and
                // the result then carries no account of that kind.
                val aliRow = pickTransferRow(alipayList, st, false)
                val alipay = aliRow?.let {
                    TransferAccount(
                        isBank = false,
                        account = it.account?.trim().orEmpty(),
                        username = it.username.orEmpty(),
                        bankName = "",
                        code = it.code.orEmpty(),
                    )
                }
                // A bank row with no code gets "sihu", the same literal that submitOrder checks
                // before it auto-confirms.
                val bankRow = pickTransferRow(bankList, st, true)
                val bankCard = bankRow?.let {
                    TransferAccount(
                        isBank = true,
                        account = it.cardNumber?.trim().orEmpty(),
                        username = it.username.orEmpty(),
                        bankName = it.bankName.orEmpty(),
                        code = it.code ?: "sihu",
                    )
                }
                // The bucket is chosen by mall type from goldMaterialType, whether that value is
                // an object or a JSON string.
                val bankInfo = resolveMetalBucket(dto.goldMaterialType, goldBarMallType)
                // The code is empty when the bucket is missing, has no "alipay" entry, or that
                // entry does not decode or has no code.
                val defaultAliCode = bankInfo?.get("alipay")
                    ?.let { decodeAccount(it) }
                    ?.code
                    ?.trim()
                    .orEmpty()
                GoldBarTransferInfo(
                    alipay = alipay,
                    bankCard = bankCard,
                    directPayCode = defaultAliCode,
                )
            }
        }

    override suspend fun uploadVoucher(
        bytes: ByteArray,
        fileName: String,
        mimeType: String,
    ): ApiResult<String> = withContext(dispatchers.io) {
        // Only the URL of the uploaded image is returned; the caller passes it on to the order,
        // such as in rechargeImages.
        safeApiCall {
            val uploaded = uploadApi.uploadImage(
                bytes = bytes,
                fileName = fileName,
                mimeType = mimeType,
                pid = 13,
                model = "transferVoucher",
            )
            uploaded.url
        }
    }

    override suspend fun submitOrder(params: GoldBarOrderSubmitParams): ApiResult<GoldBarOrderSubmitResult> =
        withContext(dispatchers.io) {
            safeApiCall {
                val req = GoldBarCreateOrderRequest(
                    orderNo = params.orderNo,
                    deliveryType = params.deliveryType,
                    payType = params.payType,
                    code = params.code,
                    policySceneKey = params.policySceneKey?.wireValue,
                    paymentMethod = params.paymentMethod?.name,
                    accountRef = params.accountRef,
                    addressId = params.addressId,
                    expressType = params.expressType,
                    receiverName = params.receiverName,
                    receiverPhone = params.receiverPhone,
                    pickupReservationDate = params.pickupReservationDate,
                    goldBarMallType = params.goldBarMallType,
                    alipayOrderNo = params.alipayOrderNo,
                    rechargeImage = params.rechargeImages,
                    userName = params.userName,
                    account = params.account,
                    integralDeductionCount = params.integralDeductionCount,
                    payPassword = params.payPassword,
                )
                val resp = orderApi.createOrder(req)
                // If the response has no order number, the caller's orderNo is used both for
                // confirmation and for the result.
                val finalOrderNo = resp.orderNo ?: params.orderNo
                // Successful transfer orders are confirmed right away, except for the "sihu" account code
                if (params.payType == "transfer" && resp.status == true) {
                    if (params.code != "sihu") {
                        orderApi.confirmPay(finalOrderNo, "transfer")
                    }
                }
                GoldBarOrderSubmitResult(
                    orderNo = finalOrderNo,
                    alipayRequest = resp.alipayRequest,
                )
            }
        }

    /**
     * Confirms payment on its own, for orders that submitOrder did not confirm.
     */
    override suspend fun confirmPay(orderNo: String, payType: String): ApiResult<Unit> =
        withContext(dispatchers.io) {
            safeApiCall {
                orderApi.confirmPay(orderNo = orderNo, payType = payType)
            }
        }

    /**
     * A null, blank or malformed string gives an empty list, so bad config yields no account
     * instead of an error.
     */
    private fun parseList(raw: String?): List<TransferAccountDto> {
        val stripped = raw?.trim()
        if (stripped.isNullOrEmpty()) return emptyList()
        return runCatching { appJson.decodeFromString(ListSerializer(TransferAccountDto.serializer()), stripped) }
            .getOrElse { emptyList() }
    }

    /**
     * Bank rows are judged by cardNumber and Alipay rows by account, both trimmed.
     */
    private fun rowAccount(isBank: Boolean, dto: TransferAccountDto): String =
        (if (isBank) dto.cardNumber else dto.account)?.trim().orEmpty()

    private fun hasTags(dto: TransferAccountDto) = dto.goldBarMallType.isNotEmpty()

    private fun matches(mallKey: String, dto: TransferAccountDto) =
        dto.goldBarMallType.contains(mallKey)

    /**
     * A missing or non-numeric sort goes last: "3" sorts as 3, while "abc" or null sorts as 9999.
     */
    private fun sortKey(dto: TransferAccountDto) = dto.sort?.toIntOrNull() ?: 9999

    // Prefers rows tagged for this mall, then shown untagged rows, then any shown row usable for this mall
    private fun pickTransferRow(
        list: List<TransferAccountDto>,
        mallKey: String,
        isBank: Boolean,
    ): TransferAccountDto? {
        // Shown rows come before hidden ones, then the lower sort key wins; for example, a shown
        // row with sort "5" comes before a hidden row with sort "1".
        val active = list.filterNotNull().sortedWith(
            compareBy({ if (it.isShow == true) 0 else 1 }, { sortKey(it) }),
        )
        // The first pass ignores isShow, so a hidden row tagged for this mall can still win if its
        // account is non-empty.
        val primary = active.firstOrNull {
            hasTags(it) && matches(mallKey, it) && rowAccount(isBank, it).isNotEmpty()
        }
        if (primary != null) return primary
        // Untagged rows are only used when they are shown and have an account.
        val fallbackUntagged = active.firstOrNull {
            it.isShow == true && !hasTags(it) && rowAccount(isBank, it).isNotEmpty()
        }
        if (fallbackUntagged != null) return fallbackUntagged
        val fallbackGeneric = active.firstOrNull {
            it.isShow == true && rowAccount(isBank, it).isNotEmpty() &&
                (!hasTags(it) || matches(mallKey, it))
        }
        if (fallbackGeneric != null) return fallbackGeneric
        // As a last resort, a row tagged for this mall is taken even with an empty account, so the
        // built account string can be empty.
        return active.firstOrNull { hasTags(it) && matches(mallKey, it) }
    }

    private fun resolveMetalBucket(raw: JsonElement?, metalType: Int): JsonObject? {
        val obj = parsePaySceneConfig(raw) ?: return null
        // Returns null when the config is missing, the key is absent, or its value is not an
        // object.
        return runCatching { obj[metalType.toString()]?.jsonObject }.getOrNull()
    }

    // The config may come as a JSON object or as a string holding one
    private fun parsePaySceneConfig(raw: JsonElement?): JsonObject? = when (raw) {
        null -> null
        is JsonObject -> raw
        is JsonPrimitive -> {
            // A blank or null string counts as no config.
            val s = raw.contentOrNull?.trim().orEmpty()
            if (s.isEmpty()) null
            else runCatching { appJson.parseToJsonElement(s).jsonObject }.getOrNull()
        }
        else -> runCatching { raw.jsonObject }.getOrNull()
    }

    /**
     * Entries that do not match TransferAccountDto give null instead of throwing.
     */
    private fun decodeAccount(el: JsonElement): TransferAccountDto? = runCatching {
        appJson.decodeFromJsonElement(TransferAccountDto.serializer(), el)
    }.getOrNull()
}
