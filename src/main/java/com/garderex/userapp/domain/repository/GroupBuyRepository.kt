/*
 * Declares the group-buy flow: paged activity and order lists, product detail, a stock reservation
 * that can be released, order creation, and then a deposit payment and a final payment, each with
 * its own callback. Every call suspends and returns ApiResult, and both payment calls yield a
 * GroupBuyPaymentPayload.
 */
package com.garderex.userapp.domain.repository

import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.domain.model.GroupBuyListPage
import com.garderex.userapp.domain.model.GroupBuyOrder
import com.garderex.userapp.domain.model.GroupBuyOrderPage
import com.garderex.userapp.domain.model.GroupBuyPaymentPayload
import com.garderex.userapp.domain.model.GroupBuyProductDetail
import com.garderex.userapp.domain.model.GroupBuyReservation

interface GroupBuyRepository {
    /**
     * By default this fetches page 1 with 20 items, and people defaults to -1.
     */
    suspend fun getActivities(page: Int = 1, limit: Int = 20, people: Int = -1): ApiResult<GroupBuyListPage>
    suspend fun getProductDetail(productId: Long): ApiResult<GroupBuyProductDetail>
    suspend fun getOrders(page: Int = 1, limit: Int = 20, status: Int? = null, combinationName: String = ""): ApiResult<GroupBuyOrderPage>
    suspend fun getOrderDetail(orderId: String): ApiResult<GroupBuyOrder>
    suspend fun reserve(combinationId: Long, purchaseQuantity: Int, attrValueId: String): ApiResult<GroupBuyReservation>
    /**
     * Takes the same three arguments as reserve, so a release has to repeat the values used to
     * reserve.
     */
    suspend fun releaseReservation(combinationId: Long, purchaseQuantity: Int, attrValueId: String): ApiResult<Unit>
    suspend fun createOrder(combinationId: Long, pinkOrderId: String, payType: String, purchaseQuantity: Int, attrValueId: String): ApiResult<Unit>
    suspend fun payDeposit(payType: String, pinkOrderId: String, shopId: String): ApiResult<GroupBuyPaymentPayload>
    /**
     * Takes the same payType, pinkOrderId and shopId parameters as payDeposit.
     */
    suspend fun callbackDeposit(payType: String, pinkOrderId: String, shopId: String): ApiResult<Unit>
    /**
     * Returns the fee as a String rather than as a number.
     */
    suspend fun calculateExpressFee(expressWay: Int, addressId: Long, pinkId: Long): ApiResult<String>
    /**
     * The final payment is keyed by a Long pinkId, while the deposit uses a String pinkOrderId.
     */
    suspend fun payFinal(pinkId: Long, payType: String, integralDeductionCount: Int): ApiResult<GroupBuyPaymentPayload>
    suspend fun callbackFinal(pinkId: Long, payType: String, orderNo: String = ""): ApiResult<Unit>
    /**
     * Returns the same GroupBuyOrder type as getOrderDetail, but looks it up by a Long pinkId
     * instead of a String order id.
     */
    suspend fun getPinkDetail(pinkId: Long): ApiResult<GroupBuyOrder>
}
