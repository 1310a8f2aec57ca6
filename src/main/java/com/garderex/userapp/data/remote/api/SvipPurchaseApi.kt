/*
 * Suspending SVIP purchase flow: read the price as text, buy with a request, then check the Alipay
 * result for an order number as a boolean.
 */
package com.garderex.userapp.data.remote.api

import com.garderex.userapp.data.remote.dto.SvipPurchaseRequestDto
import com.garderex.userapp.data.remote.dto.SvipPurchaseResponseDto

interface SvipPurchaseApi {
    suspend fun getPrice(): String

    suspend fun buy(request: SvipPurchaseRequestDto): SvipPurchaseResponseDto

    suspend fun queryAlipayResult(orderNo: String): Boolean
}
