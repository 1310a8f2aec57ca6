package com.garderex.userapp.data.local

import com.garderex.userapp.core.money.Money
import com.garderex.userapp.core.money.Weight
import com.garderex.userapp.core.util.DispatcherProvider
import com.garderex.userapp.domain.model.LockOrderStatus
import com.garderex.userapp.domain.model.LockPriceOrder
import kotlinx.coroutines.withContext

/**
 * 锁价单 DAO。
 *
 * - 所有数据库操作切到 IO 调度器执行；
 * - `LockOrderStatus` 在 domain 是枚举，本层转换为稳定的 String（NAME）落库。
 */
class LockPriceDao(
    private val database: AppDatabase,
    private val dispatchers: DispatcherProvider,
) {
    /**
     * This is a getter, so every access fetches the queries object from database instead of
     * keeping one.
     */
    private val queries: LockPriceOrderQueries get() = database.lockPriceOrderQueries

    suspend fun selectAll(): List<LockPriceOrder> = withContext(dispatchers.io) {
        queries.selectAll().executeAsList().map { it.toDomain() }
    }

    /**
     * status is passed as raw text and must match a stored enum name, as written by upsert, to
     * find any rows.
     */
    suspend fun selectByMetal(metalCode: Long, status: String): List<LockPriceOrder> =
        withContext(dispatchers.io) {
            queries.selectByMetal(metalCode, status).executeAsList().map { it.toDomain() }
        }

    suspend fun upsert(order: LockPriceOrder) {
        withContext(dispatchers.io) {
            queries.upsert(
                id = order.id,
                orderNo = order.orderNo,
                metalCode = order.metalCode.toLong(),
                lockedPriceFen = order.lockedPrice.fen,
                weightCentigram = order.weight.centigram,
                status = order.status.name,
                createdAtMs = order.createdAtMs,
                expiryAtMs = order.expiryAtMs,
                softDeleted = if (order.softDeleted) 1L else 0L,
            )
        }
    }

    suspend fun upsertAll(orders: List<LockPriceOrder>) {
        // An empty list returns before switching dispatcher or opening a transaction.
        if (orders.isEmpty()) return
        withContext(dispatchers.io) {
            // With one transaction, if any upsert throws, the orders written before it are rolled
            // back.
            queries.transaction {
                orders.forEach { order ->
                    queries.upsert(
                        id = order.id,
                        orderNo = order.orderNo,
                        metalCode = order.metalCode.toLong(),
                        lockedPriceFen = order.lockedPrice.fen,
                        weightCentigram = order.weight.centigram,
                        status = order.status.name,
                        createdAtMs = order.createdAtMs,
                        expiryAtMs = order.expiryAtMs,
                        softDeleted = if (order.softDeleted) 1L else 0L,
                    )
                }
            }
        }
    }

    /**
     * Status text is written unchecked, and any text that is not a LockOrderStatus name reads back
     * as EXPIRED.
     */
    suspend fun updateStatus(id: Long, status: String) {
        withContext(dispatchers.io) {
            queries.updateStatus(status, id)
        }
    }

    /**
     * 按时间阈值 [thresholdMs] 软删本地锁价单。
     */
    suspend fun softDeleteOld(thresholdMs: Long) {
        withContext(dispatchers.io) {
            queries.softDelete(thresholdMs)
        }
    }

    /**
     * An unknown status such as "X" makes valueOf throw, and runCatching maps that to EXPIRED. Any
     * nonzero softDeleted reads as true.
     */
    private fun LockPriceOrderEntity.toDomain(): LockPriceOrder = LockPriceOrder(
        id = id,
        orderNo = orderNo,
        metalCode = metalCode.toInt(),
        lockedPrice = Money.ofFen(lockedPriceFen),
        weight = Weight.ofCentigram(weightCentigram),
        // 无法识别的状态按已过期处理
        status = runCatching { LockOrderStatus.valueOf(status) }
            .getOrDefault(LockOrderStatus.EXPIRED),
        createdAtMs = createdAtMs,
        expiryAtMs = expiryAtMs,
        softDeleted = softDeleted != 0L,
    )
}
