/*
 * Runs recycle-order operations against the remote recycle API, each one switched to the IO
 * dispatcher and wrapped in safeApiCall so failures come back as an ApiResult value. Creating an
 * order checks weight and images locally before any request is sent. Listing turns response
 * records into domain orders and drops incomplete ones. The cancel, shipping, report-confirmation
 * and close-position calls forward their arguments unchanged and return only success or error.
 */
package com.garderex.userapp.data.repository

import com.garderex.userapp.core.money.Money
import com.garderex.userapp.core.money.Weight
import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.core.network.safeApiCall
import com.garderex.userapp.core.util.DispatcherProvider
import com.garderex.userapp.data.remote.api.RecycleApi
import com.garderex.userapp.data.remote.dto.CreateRecycleRequest
import com.garderex.userapp.data.remote.dto.RecycleClosePositionRequest
import com.garderex.userapp.data.remote.dto.RecycleExpressRequest
import com.garderex.userapp.domain.model.MetalType
import com.garderex.userapp.domain.model.RecycleOrder
import com.garderex.userapp.domain.model.RecycleStatus
import com.garderex.userapp.domain.model.isWeightSufficientForExchange
import com.garderex.userapp.domain.repository.GoldPriceRepository
import com.garderex.userapp.domain.repository.RecycleRepository
import kotlinx.coroutines.withContext

/**
 * RecycleRepositoryImpl — 金银回收订单数据仓库实现。
 *
 * 下单前本地校验：
 *   - 克重需 ≥ 1g；
 *   - images 至少 1 张回收实物照。
 */
class RecycleRepositoryImpl(
    private val api: RecycleApi,
    private val goldPriceRepository: GoldPriceRepository,
    private val dispatchers: DispatcherProvider,
) : RecycleRepository {

    override suspend fun createRecycleOrder(
        metal: MetalType,
        weight: Long,
        images: List<String>,
    ): ApiResult<String> = withContext(dispatchers.io) {
        // Both checks run before any request, so an invalid order never reaches the server; weight
        // is checked first, so an order that fails both checks reports only the weight message.
        if (!isWeightSufficientForExchange(Weight(weight))) {
            return@withContext ApiResult.Error(400, "回收克重须 ≥ 1g")
        }
        if (images.isEmpty()) {
            return@withContext ApiResult.Error(400, "请上传回收实物图片")
        }
        // The checks above return from withContext, so safeApiCall is reached only once both have
        // passed.
        safeApiCall {
            val resp = api.createRecycleOrder(
                CreateRecycleRequest(
                    estimatedWeight = Weight(weight).formatGrams(),
                    metalType = metal.code,
                    images = images,
                )
            )
            // The order number in the response takes priority; if it is absent, the numeric id is
            // used as text, and if both are absent the result is empty.
            resp.orderNo ?: resp.id?.toString().orEmpty()
        }
    }

    override suspend fun getRecycleList(page: Int): ApiResult<List<RecycleOrder>> =
        withContext(dispatchers.io) {
            safeApiCall {
                val resp = api.getRecycleList(page)
                // The list field is read only when records is empty. For example, 0 records and 3
                // list entries yield those 3 entries.
                val items = resp.records.ifEmpty { resp.list }
                items.mapNotNull { dto ->
                    // id / orderNo / estimatedWeight 任一缺失或克重无法解析 → 跳过该条
                    val id = dto.id ?: return@mapNotNull null
                    val orderNo = dto.orderNo ?: return@mapNotNull null
                    val estimated = dto.estimatedWeight ?: return@mapNotNull null
                    val weight = runCatching { Weight.ofGramsRoundDown(estimated) }.getOrNull()
                        ?: return@mapNotNull null
                    // An unknown or missing metal code falls back to GOLD. The price is taken from
                    // the first non-null of recycleTotalPrice, actualAmount and totalMoney; if all
                    // are null or Money.ofYuan throws, it becomes 0 fen.
                    RecycleOrder(
                        id = id,
                        orderNo = orderNo,
                        metal = MetalType.entries.firstOrNull { it.code == dto.metalType } ?: MetalType.GOLD,
                        weight = weight,
                        recycleAmount = (dto.recycleTotalPrice ?: dto.actualAmount ?: dto.totalMoney)
                            ?.let { runCatching { Money.ofYuan(it) }.getOrDefault(Money.ofFen(0)) }
                            ?: Money.ofFen(0),
                        status = parseStatus(dto.status),
                        createdAtMs = 0L,
                        statusLabel = dto.statusDesc.orEmpty(),
                        expressNo = dto.expressNo.orEmpty(),
                        actualWeight = dto.actualWeight.orEmpty(),
                        totalCloseWeight = dto.totalCloseWeight.orEmpty(),
                        detectorImage = dto.detectorImg.orEmpty(),
                    )
                }
            }
        }

    /**
     * The API response is discarded, so success carries no data.
     */
    override suspend fun cancelRecycle(orderNo: String): ApiResult<Unit> =
        withContext(dispatchers.io) { safeApiCall { api.cancelRecycle(orderNo); Unit } }

    // ===== 回收订单寄件 =====

    override suspend fun updateExpress(
        orderNo: String,
        expressNo: String,
        couponId: Int?,
    ): ApiResult<Unit> = withContext(dispatchers.io) {
        // A null couponId is still put into the request as it stands.
        safeApiCall { api.updateExpress(RecycleExpressRequest(orderNo, expressNo, couponId)); Unit }
    }

    // ===== 回收订单 — 确认检测报告 =====

    override suspend fun confirmDetectionReport(orderNo: String): ApiResult<Unit> =
        withContext(dispatchers.io) {
            safeApiCall { api.confirmDetectionReport(orderNo); Unit }
        }

    // ===== 回收订单 — 平仓 =====

    override suspend fun closePosition(
        orderNo: String,
        realTimePrice: String,
        closeWeight: String,
        closeType: Int,
    ): ApiResult<Unit> = withContext(dispatchers.io) {
        // The price, weight and close type are sent exactly as given, with no local checks, so any
        // validation is left to the server.
        safeApiCall { api.closePosition(RecycleClosePositionRequest(orderNo, realTimePrice, closeWeight, closeType)); Unit }
    }

    // ===== 辅助方法 =====

    private fun parseStatus(raw: Int?): RecycleStatus = when (raw) {
        // A null status or any code outside 0–9 maps to UNKNOWN. For example, 9 becomes
        // IN_DETECTION and 10 becomes UNKNOWN.
        0 -> RecycleStatus.CANCELLED
        1 -> RecycleStatus.PENDING_SHIP
        2 -> RecycleStatus.WAITING_RECEIVE
        3 -> RecycleStatus.WAITING_TEST
        4 -> RecycleStatus.CONFIRM_REPORT
        5 -> RecycleStatus.CONFIRM_PRICE
        6 -> RecycleStatus.PAYING
        7 -> RecycleStatus.COMPLETED
        8 -> RecycleStatus.CLOSED_POSITION
        9 -> RecycleStatus.IN_DETECTION
        else -> RecycleStatus.UNKNOWN
    }
}
