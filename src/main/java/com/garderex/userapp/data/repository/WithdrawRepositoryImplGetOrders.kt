/*
 * Loads a page of withdraw orders, reading records when list is empty, and drops entries that
 * can't be mapped.
 */
package com.garderex.userapp.data.repository

import com.garderex.userapp.domain.model.WithdrawOrder

internal suspend fun WithdrawRepositoryImpl.fetchOrders(page: Int): List<WithdrawOrder> {
    val pageResult = api.getWithdrawOrders(page)
    val rawOrders = pageResult.list.ifEmpty { pageResult.records }
    return rawOrders.mapNotNull(::mapWithdrawOrder)
}
