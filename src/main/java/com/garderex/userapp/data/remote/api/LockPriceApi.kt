/*
 * Declares creation and listing of lock-price orders, plus creation, listing and detail lookup of
 * gold bar orders. The two list calls default to page 1 with 20 items. Implementations inherit
 * these defaults, because Kotlin forbids overrides from redeclaring them.
 */
package com.garderex.userapp.data.remote.api

import com.garderex.userapp.core.network.ApiBusinessException
import com.garderex.userapp.core.network.SessionExpiredException
import com.garderex.userapp.data.remote.dto.GoldBarOrderCreateRequest
import com.garderex.userapp.data.remote.dto.GoldBarOrderDto
import com.garderex.userapp.data.remote.dto.GoldBarOrderListDto
import com.garderex.userapp.data.remote.dto.LockPriceCreateRequest
import com.garderex.userapp.data.remote.dto.LockPriceOrderDto
import com.garderex.userapp.data.remote.dto.LockPriceOrderListDto

interface LockPriceApi {

    suspend fun createLockOrder(request: LockPriceCreateRequest): LockPriceOrderDto
    suspend fun getLockOrderList(page: Int = 1, limit: Int = 20): LockPriceOrderListDto
    @kotlin.jvm.Throws(ApiBusinessException::class, SessionExpiredException::class)
    suspend fun createGoldBarOrder(request: GoldBarOrderCreateRequest): GoldBarOrderDto
    @kotlin.jvm.Throws(ApiBusinessException::class, SessionExpiredException::class)
    suspend fun getGoldBarOrderList(page: Int = 1, limit: Int = 20): GoldBarOrderListDto
    suspend fun getGoldBarOrderDetail(orderNo: String): GoldBarOrderDto
}
