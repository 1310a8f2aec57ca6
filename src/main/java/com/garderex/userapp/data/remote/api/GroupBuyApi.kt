/*
 * Declares the remote calls for group buying: listing activities, quoting express fees, creating
 * and listing orders, reading order, Pink and product detail, updating sales, and paying in two
 * stages, a deposit and then a final payment. Each stage has its own pay call returning payment
 * data and its own callback call. Every method suspends, and the ones that return data give
 * transport DTOs rather than domain models.
 */
package com.garderex.userapp.data.remote.api

import com.garderex.userapp.data.remote.dto.GroupBuyCreateOrderRequest
import com.garderex.userapp.data.remote.dto.GroupBuyDepositPayRequest
import com.garderex.userapp.data.remote.dto.GroupBuyExpressFeeDto
import com.garderex.userapp.data.remote.dto.GroupBuyExpressFeeRequest
import com.garderex.userapp.data.remote.dto.GroupBuyFinalPayRequest
import com.garderex.userapp.data.remote.dto.GroupBuyListDto
import com.garderex.userapp.data.remote.dto.GroupBuyOrderDto
import com.garderex.userapp.data.remote.dto.GroupBuyOrderPageDto
import com.garderex.userapp.data.remote.dto.GroupBuyPaymentCallbackRequest
import com.garderex.userapp.data.remote.dto.GroupBuyPaymentDto
import com.garderex.userapp.data.remote.dto.GroupBuyProductDetailDto
import com.garderex.userapp.data.remote.dto.GroupBuyReservationDto

interface GroupBuyApi {
    suspend fun getActivities(page: Int, limit: Int, people: Int): GroupBuyListDto
    suspend fun calculateExpressFee(request: GroupBuyExpressFeeRequest): GroupBuyExpressFeeDto
    /**
     * Returns nothing, so the new order is seen only through later reads such as getOrders.
     */
    suspend fun createOrder(request: GroupBuyCreateOrderRequest)
    /**
     * status and combinationName may be null, and how a null filter is sent is left to the
     * implementation.
     */
    suspend fun getOrders(page: Int, limit: Int, status: Int?, combinationName: String?): GroupBuyOrderPageDto
    suspend fun getPinkDetail(pinkId: Long): GroupBuyOrderDto
    suspend fun getProductDetail(productId: Long): GroupBuyProductDetailDto
    /**
     * attrValueId is a String while the other ids here are Long.
     */
    suspend fun updateSales(combinationId: Long, type: String, purchaseQuantity: Int, attrValueId: String): GroupBuyReservationDto
    suspend fun getOrderDetail(orderId: String): GroupBuyOrderDto
    suspend fun payDeposit(request: GroupBuyDepositPayRequest): GroupBuyPaymentDto
    suspend fun payFinal(request: GroupBuyFinalPayRequest): GroupBuyPaymentDto
    /**
     * The deposit and final callbacks take the same request type and differ only in which stage
     * they report.
     */
    suspend fun callbackDeposit(request: GroupBuyPaymentCallbackRequest)
    suspend fun callbackFinal(request: GroupBuyPaymentCallbackRequest)
}
