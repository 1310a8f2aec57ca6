/*
 * Creates lock-price orders through the remote API and keeps a local DAO copy that serves as the
 * source of order lists. Every public call except updateLocalStatus returns its result through
 * safeApiCall as an ApiResult. createOrder checks the weight before any network request. getOrders
 * soft-deletes stale rows, pages through all remote orders and upserts them, then reads back from
 * the DAO. Status changes are written only to the local store.
 */
package com.garderex.userapp.data.repository

import com.garderex.userapp.core.money.Money
import com.garderex.userapp.core.money.Weight
import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.core.network.safeApiCall
import com.garderex.userapp.core.util.DispatcherProvider
import com.garderex.userapp.core.util.currentTimeMillis
import com.garderex.userapp.data.local.LockPriceDao
import com.garderex.userapp.data.remote.api.LockPriceApi
import com.garderex.userapp.data.remote.dto.LockPriceCreateRequest
import com.garderex.userapp.data.remote.dto.toDomain
import com.garderex.userapp.domain.model.LockOrderStatus
import com.garderex.userapp.domain.model.LockPriceOrder
import com.garderex.userapp.domain.model.isWeightValid
import com.garderex.userapp.domain.repository.LockPriceRepository

import kotlinx.coroutines.withContext

class LockPriceRepositoryImpl(
    private val api: LockPriceApi,
    private val dao: LockPriceDao,
    private val dispatchers: DispatcherProvider,
) : LockPriceRepository {

    override suspend fun createOrder(
        metalCode: Int,
        weight: Weight,
        accumulateType: Int,
    ): ApiResult<LockPriceOrder> {
        // Weight failures return an Error with VALIDATION_ERROR_CODE and never reach the API.
        if (!isWeightValid(weight)) {
            return ApiResult.Error(
                VALIDATION_ERROR_CODE,
                "克重需在 1g ~ 10000g 范围内（精度 ≤ 0.01g）",
            )
        }

        // Weight is held in centigrams; only whole grams are accepted
        if (weight.centigram % 100 != 0L) {
            return ApiResult.Error(VALIDATION_ERROR_CODE, "克重必须为整数")
        }

        // The centigram check has already passed, so the gram value is whole; for example, 2500
        // centigrams sends weight 25.
        val weightGrams = weight.grams().toInt()
        return safeApiCall {
            val dto = api.createLockOrder(
                LockPriceCreateRequest(
                    metalType = metalCode,
                    weight = weightGrams,
                    accumulateType = accumulateType,
                ),
            )
            val order = dto.toDomain()
            // The new order is written locally before it is returned, so getOrders lists it even
            // when the remote refresh later fails.
            dao.upsert(order)
            order
        }
    }

    override suspend fun getOrders(): ApiResult<List<LockPriceOrder>> = safeApiCall {
        withContext(dispatchers.io) {
            val threshold = currentTimeMillis() - SOFT_DELETE_THRESHOLD_MS
            // Soft-deletion runs before the refresh, so remote orders upserted afterwards are not
            // affected by this call.
            dao.softDeleteOld(threshold)

            // A failed remote refresh falls back to the locally cached orders
            runCatching {
                dao.upsertAll(fetchAllLockOrders())
            }
            dao.selectAll()
        }
    }

    private suspend fun fetchAllLockOrders(): List<LockPriceOrder> {
        val allOrders = mutableListOf<LockPriceOrder>()
        var currentPage = 1
        var response = api.getLockOrderList(currentPage, LOCK_ORDER_PAGE_SIZE)

        while (true) {
            // A page's items may come under list or records, and list is preferred. If both are
            // missing the page counts as empty, which ends paging.
            val pageItems = (response.list ?: response.records).orEmpty().map { it.toDomain() }
            allOrders.addAll(pageItems)
            if (pageItems.isEmpty()) break

            val page = response.page ?: currentPage
            val totalPage = response.totalPage
            val totalRecords = response.total
            val limit = (response.limit ?: LOCK_ORDER_PAGE_SIZE).takeIf { it > 0 }
                ?: LOCK_ORDER_PAGE_SIZE
            // The server's totalPage is used first, then the total record count, then a full-page
            // guess. For example, page 2 of 3 continues. With no totals, 100 items against a limit
            // of 100 fetches another page, while 40 items stops.
            val hasNextPage = totalPage?.let { page < it }
                ?: totalRecords?.let { allOrders.size < it }
                ?: (pageItems.size >= limit)
            if (!hasNextPage) break

            currentPage = page + 1
            response = api.getLockOrderList(currentPage, LOCK_ORDER_PAGE_SIZE)
        }

        // Pages that overlap can repeat orders, so the first copy of each id and orderNo pair is
        // kept.
        return allOrders.distinctBy { it.id to it.orderNo }
    }

    override suspend fun cancelOrder(id: Long): ApiResult<Unit> = safeApiCall {
        withContext(dispatchers.io) {
            dao.updateStatus(id, "CANCELLED")
        }
        Unit
    }

    override suspend fun getOrderDetail(orderNo: String): ApiResult<LockPriceOrder> = safeApiCall {
        val dto = api.getGoldBarOrderDetail(orderNo)
        // Only id, orderNo and status come from the response; the other fields are fixed defaults.
        // A blank orderNo falls back to orderNoSnake and then to the argument. An unknown status
        // becomes LOCKED.
        LockPriceOrder(
            id = dto.id,
            orderNo = dto.orderNo.ifBlank { dto.orderNoSnake ?: orderNo },
            metalCode = 1,
            lockedPrice = Money.ofFen(0L),
            weight = Weight.ofCentigram(0L),
            status = runCatching { LockOrderStatus.valueOf(dto.status) }.getOrDefault(LockOrderStatus.LOCKED),
            createdAtMs = 0L,
            expiryAtMs = 0L,
        )
    }

    override suspend fun updateLocalStatus(id: Long, status: LockOrderStatus) {
        // Failures are swallowed, so the caller gets no signal.
        runCatching { dao.updateStatus(id, status.name) }
    }

    private companion object {
        const val VALIDATION_ERROR_CODE = -1
        /**
         * 48 hours in milliseconds: 172,800,000.
         */
        const val SOFT_DELETE_THRESHOLD_MS = 48 * 60 * 60 * 1000L
        const val LOCK_ORDER_PAGE_SIZE = 100
    }
}
