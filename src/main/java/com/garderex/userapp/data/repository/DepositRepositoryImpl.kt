/*
 * Turns DepositApi and UploadApi calls into domain results for gold deposits: creating mail and
 * no-logistics deposits, listing orders, confirming reports, notarizing and paying postage, and
 * uploading gold images. Every public method switches to dispatchers.io and wraps its network call
 * in safeApiCall, so callers get an ApiResult instead of an exception. Private helpers map the
 * response DTOs to domain models. They drop records that lack an id or order number and fill other
 * missing fields with defaults. The class holds no mutable state of its own.
 */
package com.garderex.userapp.data.repository

import com.garderex.userapp.core.money.Weight
import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.core.network.appJson
import com.garderex.userapp.core.network.safeApiCall
import com.garderex.userapp.core.util.DispatcherProvider
import com.garderex.userapp.data.remote.api.DepositApi
import com.garderex.userapp.data.remote.api.UploadApi
import com.garderex.userapp.data.remote.dto.ConfirmReportRequest
import com.garderex.userapp.data.remote.dto.CreateMailDepositRequest
import com.garderex.userapp.data.remote.dto.CreateNoLogisticsDepositRequest
import com.garderex.userapp.data.remote.dto.CreatePostalDepositRequest
import com.garderex.userapp.data.remote.dto.GoldBalanceDetailDto
import com.garderex.userapp.data.remote.dto.LegacyCreateNoLogisticsDepositRequest
import com.garderex.userapp.data.remote.dto.MetalInfoDto
import com.garderex.userapp.data.remote.dto.PostalDepositNotarizeRequest
import com.garderex.userapp.data.remote.dto.PostalDepositOrderDto
import com.garderex.userapp.domain.model.DepositMode
import com.garderex.userapp.domain.model.DepositOrder
import com.garderex.userapp.domain.model.DepositStatus
import com.garderex.userapp.domain.model.GoldBalanceDetail
import com.garderex.userapp.domain.model.MetalWeightEntry
import com.garderex.userapp.domain.model.PostalDepositNotarizeResult
import com.garderex.userapp.domain.model.PostalDepositOrder
import com.garderex.userapp.domain.model.PostalDepositOrderPage
import com.garderex.userapp.domain.repository.DepositRepository
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonArray

/**
 * 存金业务的仓库实现，包含邮寄、免物流存金等功能。
 */
class DepositRepositoryImpl(
    private val api: DepositApi,
    private val uploadApi: UploadApi,
    private val dispatchers: DispatcherProvider,
) : DepositRepository {

    /**
     * uploadGoldImage is the only user of these fixed values, so every gold image upload is sent
     * with the same model and pid.
     */
    private companion object {
        // 上传金料图片时使用的 model 与 pid
        private const val GOLD_UPLOAD_MODEL = "gold"
        private const val GOLD_UPLOAD_PID = 9
    }

    override suspend fun createMailDeposit(
        weight: Long,
        expressNo: String?,
        remark: String?,
    ): ApiResult<String> = withContext(dispatchers.io) {
        // The weight check runs before safeApiCall, so an invalid weight returns a local 400 error
        // and no request is sent.
        if (!isWeightValid(weight)) {
            return@withContext ApiResult.Error(code = 400, message = "申报克重须在 1g~10000g 之间")
        }
        safeApiCall {
            val result = api.createMailDeposit(
                CreateMailDepositRequest(
                    weight = Weight(weight).formatGrams(),
                    expressNo = expressNo,
                    remark = remark,
                ),
            )
            // The server order number is preferred, and the numeric id as text is the fallback. If
            // both are null, the success value is an empty string, so a successful result does not
            // always carry an identifier.
            result.orderNo ?: result.id?.toString().orEmpty()
        }
    }

    override suspend fun createNoLogisticsDeposit(
        weight: Long,
        remark: String?,
    ): ApiResult<String> = withContext(dispatchers.io) {
        if (!isWeightValid(weight)) {
            return@withContext ApiResult.Error(code = 400, message = "申报克重须在 1g~10000g 之间")
        }
        safeApiCall {
            // This path sends only a formatted gram string and a remark. submitNoLogisticsDeposit
            // posts the other request type, which carries images and the taobaoOrderNo field.
            val result = api.createLegacyNoLogisticsDeposit(
                LegacyCreateNoLogisticsDepositRequest(
                    weight = Weight(weight).formatGrams(),
                    remark = remark,
                ),
            )
            result.orderNo ?: result.id?.toString().orEmpty()
        }
    }

    override suspend fun getDepositList(page: Int): ApiResult<List<DepositOrder>> = withContext(dispatchers.io) {
        safeApiCall {
            // A record is skipped if it lacks id, orderNo or weight, or if Weight.ofGramsRoundDown
            // throws on its weight string. The returned list can therefore be shorter than the
            // page the server sent.
            api.getDepositPage(page).records.mapNotNull { dto ->
                val id = dto.id ?: return@mapNotNull null
                val orderNo = dto.orderNo ?: return@mapNotNull null
                val weightStr = dto.weight ?: return@mapNotNull null
                val weight = runCatching { Weight.ofGramsRoundDown(weightStr) }.getOrNull() ?: return@mapNotNull null
                // parseMode turns an unknown or missing type into NO_LOGISTICS, and parseStatus
                // turns an unknown or missing status into SUBMITTED. A missing creation time
                // becomes 0.
                DepositOrder(
                    id = id,
                    orderNo = orderNo,
                    mode = parseMode(dto.type),
                    weight = weight,
                    status = parseStatus(dto.status),
                    trackingNo = dto.trackingNo,
                    validUntilMs = dto.validUntilMs,
                    createdAtMs = dto.createdAtMs ?: 0L,
                )
            }
        }
    }

    override suspend fun confirmReport(orderNo: String): ApiResult<Unit> = withContext(dispatchers.io) {
        // The response body is discarded, and only the success or failure of the call reaches the
        // caller.
        safeApiCall { api.confirmReport(ConfirmReportRequest(orderNo)); Unit }
    }

    override suspend fun notarizePostalDeposit(postalId: Long, payType: Int?): ApiResult<PostalDepositNotarizeResult> =
        withContext(dispatchers.io) {
            safeApiCall {
                // A missing preOrderNo becomes an empty string. alipay stays null when the
                // response has no payResult.
                val n = api.notarizePostalDeposit(PostalDepositNotarizeRequest(postalId = postalId, payType = payType))
                PostalDepositNotarizeResult(
                    preOrderNo = n.preOrderNo.orEmpty(),
                    alipayRequest = n.payResult?.alipayRequest,
                )
            }
        }

    override suspend fun submitPostalDeposit(
        metalInfos: List<MetalWeightEntry>,
        expressNo: String,
        expressImages: List<String>,
    ): ApiResult<Unit> = withContext(dispatchers.io) {
        safeApiCall {
            api.createPostalDeposit(
                CreatePostalDepositRequest(
                    metalInfos = metalInfos.map { MetalInfoDto(type = it.type, weight = it.weight) },
                    expressNo = expressNo.trim(),
                    expressImages = expressImages,
                ),
            )
            Unit
        }
    }

    override suspend fun submitNoLogisticsDeposit(
        depositWeight: String,
        images: List<String>,
        taobaoOrderNo: String,
    ): ApiResult<Unit> = withContext(dispatchers.io) {
        safeApiCall {
            api.createNoLogisticsDeposit(
                CreateNoLogisticsDepositRequest(
                    depositWeight = depositWeight.trim(),
                    image = images,
                    taobaoOrderNo = taobaoOrderNo.trim(),
                ),
            )
            Unit
        }
    }

    override suspend fun getPostalDepositOrders(page: Int, limit: Int, status: String): ApiResult<PostalDepositOrderPage> =
        withContext(dispatchers.io) {
            safeApiCall {
                val raw = api.getPostalDepositPage(page = page, limit = limit, status = status)
                val list = raw.list.mapNotNull { mapPostalDepositOrder(it) }
                val total = raw.total
                // With a known total, the page is treated as 1-based. For example, page 2 with
                // limit 10 and total 25 gives 20 < 25, so hasMore is true, and page 3 gives 30 <
                // 25, which is false. Without a total, a full page is taken as a sign that more
                // may follow. This check uses the raw list size from before filtering, so dropped
                // records do not end paging early.
                val hasMore = when {
                    total != null -> page.toLong() * limit < total
                    else -> raw.list.size >= limit
                }
                PostalDepositOrderPage(items = list, total = total, hasMore = hasMore)
            }
        }

    override suspend fun refreshPostalDepositPayment(orderNo: String, payType: String): ApiResult<Boolean> =
        withContext(dispatchers.io) {
            safeApiCall {
                // The Boolean returned by the callback endpoint is passed through unchanged as the
                // success value.
                api.postalDepositPostageCallback(orderNo, payType)
            }
        }

    override suspend fun uploadGoldImage(
        bytes: ByteArray,
        fileName: String,
        mimeType: String,
    ): ApiResult<String> = withContext(dispatchers.io) {
        safeApiCall {
            // The upload response is reduced to its url field, and that url is the success value.
            uploadApi.uploadImage(
                bytes = bytes,
                fileName = fileName,
                mimeType = mimeType,
                pid = GOLD_UPLOAD_PID,
                model = GOLD_UPLOAD_MODEL,
            ).url
        }
    }

    /**
     * Returning null makes getPostalDepositOrders drop the record. A missing status becomes 0,
     * missing strings and lists become empty, and mapGoldBalance drops gold balances that have no
     * type.
     */
    private fun mapPostalDepositOrder(dto: PostalDepositOrderDto): PostalDepositOrder? {
        val oid = dto.id ?: return null
        val no = dto.orderNo ?: return null
        val st = dto.status ?: 0
        return PostalDepositOrder(
            id = oid,
            orderNo = no,
            status = st,
            imageUrls = parseExpressImages(dto.expressImage),
            goldMaterials = dto.goldMaterials.orEmpty().map { MetalWeightEntry(type = it.type, weight = it.weight) },
            createTime = dto.createTime.orEmpty(),
            postage = dto.postage,
            goldBalances = dto.goldBalances.orEmpty().mapNotNull { mapGoldBalance(it) },
            inspectionImages = parseJsonStringList(dto.inspectionImage),
            inspectionVideos = parseJsonStringList(dto.inspectionVideo),
            inspectorNickname = dto.inspectorNickname.orEmpty(),
            inspectionTime = dto.inspectionTime.orEmpty(),
        )
    }

    /**
     * Only type is required. The id, weights and purity fall back to 0 when absent, so a zero here
     * can mean the server sent no value.
     */
    private fun mapGoldBalance(dto: GoldBalanceDetailDto): GoldBalanceDetail? {
        val t = dto.type ?: return null
        return GoldBalanceDetail(
            id = dto.id ?: 0L,
            type = t,
            userEstimatedWeight = dto.userEstimatedWeight ?: 0.0,
            discountedWeight = dto.discountedWeight ?: 0.0,
            purity = dto.purity ?: 0.0,
        )
    }

    /** 解析 JSON 字符串列表；解析失败或不是数组时返回空列表 */
    private fun parseJsonStringList(raw: String?): List<String> {
        // Null and blank input return early, so the JSON parser is never called on empty text.
        if (raw.isNullOrBlank()) return emptyList()
        return runCatching {
            val element = appJson.parseToJsonElement(raw)
            if (element is JsonArray) {
                // toString on a JsonElement gives its JSON text, so string elements keep their
                // surrounding quotes, which trim('"') then strips. For example, ["a.jpg",""]
                // becomes ["a.jpg"] after blank entries are filtered out. Numbers and nested
                // objects keep their JSON text form.
                element.map { it.toString().trim('"') }.filter { it.isNotBlank() }
            } else emptyList()
        }.getOrDefault(emptyList())
    }

    /**
     * 解析 express_image 字段，格式与 parseJsonStringList 相同。
     */
    private fun parseExpressImages(raw: String?): List<String> = parseJsonStringList(raw)

    /**
     * Matching ignores case because the input is uppercased first. "postal" maps to MAIL, and null
     * or unrecognised values fall back to NO_LOGISTICS.
     */
    private fun parseMode(raw: String?): DepositMode = when (raw?.uppercase()) {
        "MAIL", "POSTAL" -> DepositMode.MAIL
        "NO_LOGISTICS", "NOLOGISTICS", "NO-LOGISTICS" -> DepositMode.NO_LOGISTICS
        else -> DepositMode.NO_LOGISTICS
    }

    /**
     * Matching ignores case, and several spellings lead to the same status: "in_transit" and
     * "InTransit" both give IN_TRANSIT. Null or unknown values fall back to SUBMITTED.
     */
    private fun parseStatus(raw: String?): DepositStatus = when (raw?.uppercase()) {
        "SUBMITTED" -> DepositStatus.SUBMITTED
        "INTRANSIT", "IN_TRANSIT" -> DepositStatus.IN_TRANSIT
        "UNDERINSPECTION", "UNDER_INSPECTION", "INSPECTION" -> DepositStatus.UNDER_INSPECTION
        "CREDITED" -> DepositStatus.CREDITED
        "REJECTED" -> DepositStatus.REJECTED
        else -> DepositStatus.SUBMITTED
    }
}
