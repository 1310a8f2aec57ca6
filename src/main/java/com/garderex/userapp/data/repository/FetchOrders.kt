/*
 * Loads one page of orders for a mall type, optionally filtered by status, and maps each item to a
 * domain Order.
 */
package com.garderex.userapp.data.repository

import com.garderex.userapp.data.remote.dto.toDomain
import com.garderex.userapp.domain.model.Order
import com.garderex.userapp.domain.model.OrderStatus
import com.garderex.userapp.domain.model.toMallTypeCode

internal suspend fun OrderRepositoryImpl.fetchOrders(
    status: OrderStatus?,
    page: Int,
    limit: Int,
    mallType: Int
): List<Order> {
    val type = status?.toMallTypeCode()
    val dto = orderApi.getOrderList(type, page, limit, mallType)
    // now() runs inside the lambda, so it is called once per item.
    return dto.list.map { it.toDomain(now()) }
}
