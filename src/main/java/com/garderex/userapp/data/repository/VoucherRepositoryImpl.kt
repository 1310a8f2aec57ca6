/*
 * Builds the transfer details for a metal type from the mini-program config, uploads transfer
 * voucher images and submits vouchers, with each call wrapped in safeApiCall and run on the IO
 * dispatcher. loadMaterialTransferInfo reads goldMaterialType, which may arrive as a JSON object
 * or as a string holding JSON. It normalises that value with parsePaySceneConfig, picks the bucket
 * for the metal, and decodes its alipay and bankCard entries into TransferAccount values.
 * uploadVoucher returns only the stored image URL.
 */
package com.garderex.userapp.data.repository

import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.core.network.appJson
import com.garderex.userapp.core.network.safeApiCall
import com.garderex.userapp.core.util.DispatcherProvider
import com.garderex.userapp.data.remote.api.MiniProgramConfigApi
import com.garderex.userapp.data.remote.api.UploadApi
import com.garderex.userapp.data.remote.api.VoucherApi
import com.garderex.userapp.data.remote.dto.TransferAccountDto
import com.garderex.userapp.domain.model.GoldBarTransferInfo
import com.garderex.userapp.domain.model.PaymentMethodCode
import com.garderex.userapp.domain.model.PaymentSceneKey
import com.garderex.userapp.domain.model.TransferAccount
import com.garderex.userapp.domain.repository.VoucherRepository
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject

/**
 * 充值凭证仓储实现。
 */
class VoucherRepositoryImpl(
    private val api: VoucherApi,
    private val configApi: MiniProgramConfigApi,
    private val uploadApi: UploadApi,
    private val dispatchers: DispatcherProvider,
) : VoucherRepository {

    /**
     * The config is fetched again on every call. A missing or malformed bucket or account entry
     * produces null accounts rather than a failed result, so only the config request itself can
     * fail this call.
     */
    override suspend fun loadMaterialTransferInfo(metalType: Int): ApiResult<GoldBarTransferInfo> =
        withContext(dispatchers.io) {
            safeApiCall {
                val system = configApi.getConfig()
                val metalKey = metalKey(metalType)
                val paySceneConfig = resolveMetalBucket(system.goldMaterialType, metalType)
                // Metal types are matched case-insensitively, so metalType 2 becomes "pt" and also
                // matches "PT". With no match, both agreement fields come out as empty strings.
                val metal = system.metalConfigs.firstOrNull {
                    it.metalType.equals(metalKey, ignoreCase = true)
                }
                val alipayDto =
                    paySceneConfig?.get("alipay")?.let { decodeAccount(it) }
                val bankDto =
                    paySceneConfig?.get("bankCard")?.let { decodeAccount(it) }
                // An Alipay account is kept only when its account number is non-blank. The number
                // is trimmed, and a missing name or QR code becomes an empty string.
                val platformAccount = alipayDto
                    ?.takeIf { !it.account.isNullOrBlank() }
                    ?.let {
                        TransferAccount(
                            isBank = false,
                            account = it.account!!.trim(),
                            username = it.username.orEmpty(),
                            bankName = "",
                            code = it.code.orEmpty(),
                        )
                    }
                // A bank account needs a non-blank cardNumber. Unlike the Alipay branch, a null
                // code falls back to a fixed literal instead of an empty string.
                val platformBankAccount = bankDto
                    ?.takeIf { !it.cardNumber.isNullOrBlank() }
                    ?.let {
                        TransferAccount(
                            isBank = true,
                            account = it.cardNumber!!.trim(),
                            username = it.username.orEmpty(),
                            bankName = it.bankName.orEmpty(),
                            code = it.code ?: "sihu",
                        )
                    }
                GoldBarTransferInfo(
                    alipay = platformAccount,
                    bankCard = platformBankAccount,
                    agreementCode = metal?.agreementCode.orEmpty().trim(),
                    metalDisplayName = metal?.displayName.orEmpty().trim(),
                )
            }
        }

    override suspend fun uploadVoucher(
        bytes: ByteArray,
        fileName: String,
        mimeType: String,
    ): ApiResult<String> = withContext(dispatchers.io) {
        safeApiCall {
            // The type and folder values are the same for every voucher upload, and only the url
            // field of the response is returned.
            uploadApi.uploadImage(
                bytes = bytes,
                fileName = fileName,
                mimeType = mimeType,
                pid = 13,
                model = "transferVoucher",
            ).url
        }
    }

    override suspend fun submitVoucher(
        code: String,
        lockOrderNo: String,
        metalType: Int,
        transferOrderNo: String,
        priceYuan: Double,
        rechargeImages: List<String>,
        userName: String,
        account: String,
        accountRef: String,
        paymentMethod: PaymentMethodCode,
        policySceneKey: PaymentSceneKey,
    ): ApiResult<Unit> = safeApiCall {
        // Here the dispatcher switch sits inside safeApiCall, while the other methods put
        // safeApiCall inside withContext. Either way, the whole API call runs under safeApiCall.
        withContext(dispatchers.io) {
            api.submitVoucher(
                code = code,
                lockOrderNo = lockOrderNo,
                metalType = metalType,
                transferOrderNo = transferOrderNo,
                priceYuan = priceYuan,
                rechargeImages = rechargeImages,
                userName = userName,
                account = account,
                accountRef = accountRef,
                paymentMethod = paymentMethod,
                policySceneKey = policySceneKey,
            )
            // The response is discarded so that the result is ApiResult<Unit>.
            Unit
        }
    }

    // 按金属类型（"1"/"2"/"3"）取出对应的支付场景配置
    private fun resolveMetalBucket(raw: JsonElement?, metalType: Int): JsonObject? {
        val map = parsePaySceneConfig(raw) ?: return null
        // The direct cast is tried first. The fallback converts through jsonObject inside
        // runCatching, so a non-object value gives null instead of throwing. For example,
        // metalType 3 reads the "3" entry.
        return map[metalType.toString()] as? JsonObject
            ?: map[metalType.toString()]?.let { runCatching { it.jsonObject }.getOrNull() }
    }

    /**
     * A JSON null is a JsonPrimitive whose contentOrNull is null, so it ends as null. A string is
     * trimmed, and a blank one gives null. Otherwise the string is parsed and kept only if it is
     * an object, so a string like "{\"1\":{...}}" yields a map keyed by metal type.
     */
    private fun parsePaySceneConfig(raw: JsonElement?): JsonObject? = when (raw) {
        null -> null
        is JsonObject -> raw
        is JsonPrimitive -> raw.contentOrNull?.trim().orEmpty().takeIf { it.isNotEmpty() }
            ?.let { runCatching { appJson.parseToJsonElement(it).jsonObject }.getOrNull() }
        else -> runCatching { raw.jsonObject }.getOrNull()
    }

    /**
     * A failed decode becomes null, so one malformed account entry drops only that account.
     */
    private fun decodeAccount(el: JsonElement): TransferAccountDto? = runCatching {
        appJson.decodeFromJsonElement(TransferAccountDto.serializer(), el)
    }.getOrNull()

    /**
     * The result is compared against metalConfigs entries' metalType in loadMaterialTransferInfo.
     */
    private fun metalKey(metalType: Int): String = when (metalType) {
        1 -> "au"
        2 -> "pt"
        3 -> "ag"
        else -> ""
    }
}
