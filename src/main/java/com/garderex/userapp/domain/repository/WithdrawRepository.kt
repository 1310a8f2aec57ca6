/*
 * Declares order, pickup, material-warehouse and reservation calls, each returning ApiResult. Two
 * default methods turn a plain page list into a PageResult. They fetch one page, pass failures
 * through unchanged and infer whether more pages exist from the page size. Every other member
 * needs an implementation.
 */
package com.garderex.userapp.domain.repository

import com.garderex.userapp.core.money.Weight
import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.core.pagination.PageResult
import com.garderex.userapp.domain.model.FulfillmentType
import com.garderex.userapp.domain.model.MaterialFeeDetails
import com.garderex.userapp.domain.model.MaterialInventory
import com.garderex.userapp.domain.model.MaterialReservation
import com.garderex.userapp.domain.model.MetalType
import com.garderex.userapp.domain.model.PickupOrderRequest
import com.garderex.userapp.domain.model.PickupOrderResult
import com.garderex.userapp.domain.model.WithdrawOrder

interface WithdrawRepository {
    suspend fun getOrders(page: Int = 1): ApiResult<List<WithdrawOrder>>
    /**
     * limit is never passed to getOrders and only sets the threshold for hasMore, so the flag is
     * accurate only when the implementation's page size equals limit.
     */
    suspend fun getOrdersPage(page: Int = 1, limit: Int = 20): ApiResult<PageResult<WithdrawOrder>> {
        val result = getOrders(page)
        // Each failure variant is returned as the same object, so the caller sees the original
        // error.
        return when (result) {
            is ApiResult.Success -> {
                // With limit 20, a page of 20 orders gives hasMore true and a page of 7 gives
                // false. A final page of exactly 20 still reports true, so one more empty page may
                // be requested.
                val data = result.data
                // 本页满 limit 条时认为还有下一页
                ApiResult.Success(
                    PageResult(
                        items = data,
                        page = page,
                        pageSize = limit,
                        hasMore = data.size >= limit,
                    )
                )
            }
            is ApiResult.Error -> result
            is ApiResult.NetworkError -> result
            is ApiResult.Exception -> result
        }
    }

    suspend fun createOrder(metal: MetalType, weight: Weight, fulfillmentType: FulfillmentType): ApiResult<String>
    suspend fun cancelOrder(orderNo: String): ApiResult<Unit>
    suspend fun createPickupOrder(request: PickupOrderRequest): ApiResult<PickupOrderResult>

    // ── 材料仓操作 ────────────────────────────────────────────────────────

    suspend fun getMaterialInventory(metalType: Int): ApiResult<List<MaterialInventory>>
    /**
     * The reserved weight is a String here, while getAvailableReservationDates takes the weight as
     * a Double; expectedFeeDetails defaults to null.
     */
    suspend fun createMaterialReservation(
        metalType: Int,
        reservationDate: String,
        reservedWeight: String,
        remark: String,
        bars: Map<Long, Int>,
        expectedFeeDetails: MaterialFeeDetails? = null,
    ): ApiResult<Unit>

    // ── 预约相关 ──────────────────────────────────────────────────────────

    /** 获取可预约的日期 */
    suspend fun getAvailableReservationDates(metalType: Int, weight: Double): ApiResult<List<String>>

    /** 获取预约列表 */
    suspend fun getReservations(page: Int = 1): ApiResult<List<MaterialReservation>>
    /**
     * This uses the same rule as getOrdersPage but with a default limit of 30. Thirty reservations
     * give hasMore true and 29 give false, and the limit again never reaches getReservations.
     */
    suspend fun getReservationsPage(page: Int = 1, limit: Int = 30): ApiResult<PageResult<MaterialReservation>> {
        val result = getReservations(page)
        return when (result) {
            is ApiResult.Success -> {
                val data = result.data
                ApiResult.Success(PageResult(data, page, limit, hasMore = data.size >= limit))
            }
            is ApiResult.Error -> result
            is ApiResult.NetworkError -> result
            is ApiResult.Exception -> result
        }
    }

    /** 获取预约详情 */
    suspend fun getReservationDetail(reservationId: Long): ApiResult<MaterialReservation>

    /** 取消预约 */
    suspend fun cancelReservation(reservationId: Long): ApiResult<Unit>

    /** 使用现有提货单创建预约 */
    suspend fun createReservation(orderNo: String, reservationDate: String, contactPhone: String? = null): ApiResult<Unit>
}
