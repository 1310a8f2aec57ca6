package com.garderex.userapp.data.repository

import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.core.network.safeApiCall
import com.garderex.userapp.core.util.DispatcherProvider
import com.garderex.userapp.data.remote.api.GroupBuyApi
import com.garderex.userapp.data.remote.dto.GroupBuyCreateOrderRequest
import com.garderex.userapp.data.remote.dto.GroupBuyDepositPayRequest
import com.garderex.userapp.data.remote.dto.GroupBuyExpressFeeRequest
import com.garderex.userapp.data.remote.dto.GroupBuyFinalPayRequest
import com.garderex.userapp.data.remote.dto.GroupBuyPaymentCallbackRequest
import com.garderex.userapp.data.remote.dto.toDomain
import com.garderex.userapp.domain.model.GroupBuyListPage
import com.garderex.userapp.domain.model.GroupBuyOrder
import com.garderex.userapp.domain.model.GroupBuyOrderPage
import com.garderex.userapp.domain.model.GroupBuyPaymentPayload
import com.garderex.userapp.domain.model.GroupBuyProductDetail
import com.garderex.userapp.domain.model.GroupBuyReservation
import com.garderex.userapp.domain.repository.GroupBuyRepository

import kotlinx.coroutines.withContext

class GroupBuyRepositoryImpl(
    private val api: GroupBuyApi,
    private val dispatchers: DispatcherProvider,
) : GroupBuyRepository {
    override suspend fun getActivities(page: Int, limit: Int, people: Int): ApiResult<GroupBuyListPage> =
        call { api.getActivities(page, limit, people).toDomain() }

    override suspend fun getProductDetail(productId: Long): ApiResult<GroupBuyProductDetail> =
        call { api.getProductDetail(productId).toDomain(productId) }

    override suspend fun reserve(
        combinationId: Long,
        purchaseQuantity: Int,
        attrValueId: String,
    ): ApiResult<GroupBuyReservation> = call {
        // reserve and releaseReservation use the same updateSales endpoint and differ only in the
        // "add" versus "sub" action string, so undoing a reservation means passing the same
        // combinationId, quantity and attrValueId that were used to make it.
        val reservation = api.updateSales(combinationId, "add", purchaseQuantity, attrValueId).toDomain()
        // A blank pinkOrderId is treated as a failure because the deposit and order calls need it.
        // The exception from require is thrown inside call's block, so it reaches safeApiCall and
        // no reservation is returned.
        require(reservation.pinkOrderId.isNotBlank()) { "报名成功但未返回预占单号" }
        reservation
    }

    override suspend fun releaseReservation(
        combinationId: Long,
        purchaseQuantity: Int,
        attrValueId: String,
    ): ApiResult<Unit> = call {
        // The response is ignored, and the Unit result only reports whether the request completed.
        api.updateSales(combinationId, "sub", purchaseQuantity, attrValueId)
        Unit
    }

    override suspend fun payDeposit(
        payType: String,
        pinkOrderId: String,
        shopId: String,
    ): ApiResult<GroupBuyPaymentPayload> = call {
        api.payDeposit(GroupBuyDepositPayRequest(payType, pinkOrderId, shopId)).toDomain()
    }

    override suspend fun callbackDeposit(
        payType: String,
        pinkOrderId: String,
        shopId: String,
    ): ApiResult<Unit> = call {
        // Deposit and final callbacks share one request type, each filling different fields:
        // pinkOrderId and shopId here, pinkId and orderNo in callbackFinal. Named arguments keep
        // the right fields set.
        api.callbackDeposit(
            GroupBuyPaymentCallbackRequest(
                payType = payType,
                pinkOrderId = pinkOrderId,
                shopId = shopId,
            ),
        )
        Unit
    }

    override suspend fun createOrder(
        combinationId: Long,
        pinkOrderId: String,
        payType: String,
        purchaseQuantity: Int,
        attrValueId: String,
    ): ApiResult<Unit> = call {
        api.createOrder(
            GroupBuyCreateOrderRequest(
                combinationId = combinationId,
                pinkOrderId = pinkOrderId,
                payType = payType,
                purchaseQuantity = purchaseQuantity,
                attrValueId = attrValueId,
            ),
        )
        Unit
    }

    override suspend fun getOrders(
        page: Int,
        limit: Int,
        status: Int?,
        combinationName: String,
    ): ApiResult<GroupBuyOrderPage> = call {
        api.getOrders(page, limit, status, combinationName).toDomain()
    }

    override suspend fun getOrderDetail(orderId: String): ApiResult<GroupBuyOrder> =
        call { api.getOrderDetail(orderId).toDomain() }

    override suspend fun getPinkDetail(pinkId: Long): ApiResult<GroupBuyOrder> =
        call { api.getPinkDetail(pinkId).toDomain() }

    override suspend fun calculateExpressFee(
        expressWay: Int,
        addressId: Long,
        pinkId: Long,
    ): ApiResult<String> = call {
        // A missing totalPrice becomes an empty string rather than null, so a successful result
        // always carries a String.
        api.calculateExpressFee(
            GroupBuyExpressFeeRequest(expressWay, addressId, pinkId),
        ).totalPrice.orEmpty()
    }

    override suspend fun payFinal(
        pinkId: Long,
        payType: String,
        integralDeductionCount: Int,
    ): ApiResult<GroupBuyPaymentPayload> = call {
        // integralDeductionCount goes into the request unchanged, with no range check at this
        // level.
        api.payFinal(GroupBuyFinalPayRequest(pinkId, payType, integralDeductionCount)).toDomain()
    }

    override suspend fun callbackFinal(
        pinkId: Long,
        payType: String,
        orderNo: String,
    ): ApiResult<Unit> = call {
        api.callbackFinal(
            GroupBuyPaymentCallbackRequest(
                pinkId = pinkId,
                payType = payType,
                orderNo = orderNo,
            ),
        )
        Unit
    }

    // Runs the request on the IO dispatcher and wraps its outcome in an ApiResult.
    private suspend fun <T> call(block: suspend () -> T): ApiResult<T> =
        withContext(dispatchers.io) { safeApiCall { block() } }
}
