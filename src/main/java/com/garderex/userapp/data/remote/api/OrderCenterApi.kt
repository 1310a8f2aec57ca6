/*
 * Declares suspending paged queries for three order lists. Each call takes a page number and a
 * page size, and each list has its own result type.
 */
package com.garderex.userapp.data.remote.api

import com.garderex.userapp.data.remote.dto.FactoryOrderListDto
import com.garderex.userapp.data.remote.dto.GroupBuyingOrderListDto
import com.garderex.userapp.data.remote.dto.LockPriceOrderListPageDto

interface OrderCenterApi {
    suspend fun getLockPriceOrders(
        page: Int,
        limit: Int,
        status: Int?,
    ): LockPriceOrderListPageDto

    suspend fun getGroupBuyingOrders(
        page: Int,
        limit: Int,
        status: Int?,
    ): GroupBuyingOrderListDto

    /**
     * Unlike the other two lists, status here is non-null, so a caller must always pass a value.
     */
    suspend fun getFactoryOrders(
        page: Int,
        limit: Int,
        status: Int,
    ): FactoryOrderListDto
}
