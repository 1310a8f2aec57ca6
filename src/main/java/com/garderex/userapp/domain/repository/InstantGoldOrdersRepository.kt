/*
 * Loads instant gold orders by page and checks one order's status, possibly null.
 */
package com.garderex.userapp.domain.repository

import com.garderex.userapp.core.network.ApiResult

interface InstantGoldOrdersRepository {
    suspend fun orders(page: Int): ApiResult<InstantGoldOrdersPage>

    suspend fun queryStatus(order: InstantGoldOrder): ApiResult<Boolean?>
}
