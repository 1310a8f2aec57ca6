/*
 * Declares the Yike payment calls. These fetch a projection, create and look up business and
 * recharge orders, and refresh checkout tokens. Each order kind has its own create, get and
 * token-refresh call.
 */
package com.garderex.userapp.data.remote.api

import com.garderex.userapp.data.remote.dto.CreateYikeBusinessOrderRequest
import com.garderex.userapp.data.remote.dto.CreateYikeRechargeRequest
import com.garderex.userapp.data.remote.dto.YikeBusinessOrderDto
import com.garderex.userapp.data.remote.dto.YikeCheckoutTokenDto
import com.garderex.userapp.data.remote.dto.YikePaymentProjectionDto
import com.garderex.userapp.data.remote.dto.YikeRechargeOrderDto

interface YikePaymentApi {
    /**
     * The group-buy shipping data is left out unless the caller passes true.
     */
    suspend fun getProjection(includeGroupBuyShipping: Boolean = false): YikePaymentProjectionDto

    suspend fun createBusinessOrder(request: CreateYikeBusinessOrderRequest): YikeBusinessOrderDto

    suspend fun createRechargeOrder(request: CreateYikeRechargeRequest): YikeRechargeOrderDto

    suspend fun getBusinessOrder(paymentNo: String): YikeBusinessOrderDto

    suspend fun getRechargeOrder(rechargeOrderNo: String): YikeRechargeOrderDto

    /**
     * Both refresh calls take a paymentNo. getRechargeOrder, by contrast, is keyed by
     * rechargeOrderNo.
     */
    suspend fun refreshBusinessCheckoutToken(paymentNo: String): YikeCheckoutTokenDto

    suspend fun refreshRechargeCheckoutToken(paymentNo: String): YikeCheckoutTokenDto
}
