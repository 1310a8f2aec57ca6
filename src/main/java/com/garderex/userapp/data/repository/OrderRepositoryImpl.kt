/*
 * Implements the order repository by running every OrderApi call inside safeApiCall, so each
 * operation returns an ApiResult instead of throwing. It covers after-sale requests, reviews,
 * order lists and pages, pre-orders and mall orders, price computation, payment launch and result
 * queries, logistics, refunds and a pending-pay count. Some methods chain calls: createOrder
 * validates the draft, creates the order, then reads it back through getOrderDetail, and
 * getLogisticsList reuses trackLogistics, which reads the order detail before querying the track.
 * A successful response that lacks a required number or payment parameter becomes an Error with
 * VALIDATION_ERROR_CODE, while Error and NetworkError pass through unchanged.
 */
package com.garderex.userapp.data.repository

import com.garderex.userapp.core.network.ApiBusinessException
import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.core.network.safeApiCall
import com.garderex.userapp.core.pagination.PageResult
import com.garderex.userapp.core.util.DispatcherProvider
import com.garderex.userapp.data.remote.api.OrderApi
import com.garderex.userapp.data.remote.dto.CreateItemAfterSaleRequest
import com.garderex.userapp.data.remote.dto.MallOrderCreateRequest
import com.garderex.userapp.data.remote.dto.MallPaymentRequest
import com.garderex.userapp.data.remote.dto.OrderComputeRequest
import com.garderex.userapp.data.remote.dto.OrderComputeResultDto
import com.garderex.userapp.data.remote.dto.OrderCreateRequest
import com.garderex.userapp.data.remote.dto.PreOrderDetailDto
import com.garderex.userapp.data.remote.dto.PreOrderRequest
import com.garderex.userapp.data.remote.dto.SubmitProductReviewRequest
import com.garderex.userapp.data.remote.dto.toDomain
import com.garderex.userapp.data.remote.dto.toDto
import com.garderex.userapp.data.remote.dto.toPaymentResultInfo
import com.garderex.userapp.domain.model.CheckoutValidation
import com.garderex.userapp.domain.model.ItemAfterSaleApplyLine
import com.garderex.userapp.domain.model.ItemAfterSalePreview
import com.garderex.userapp.domain.model.ItemAfterSaleRecord
import com.garderex.userapp.domain.model.LogisticsEvent
import com.garderex.userapp.domain.model.LogisticsInfo
import com.garderex.userapp.domain.model.MallPaymentLaunch
import com.garderex.userapp.domain.model.MallPaymentQueryChannel
import com.garderex.userapp.domain.model.Order
import com.garderex.userapp.domain.model.OrderConfirm
import com.garderex.userapp.domain.model.OrderDraft
import com.garderex.userapp.domain.model.OrderStatus
import com.garderex.userapp.domain.model.PaymentResultInfo
import com.garderex.userapp.domain.model.RefundApplyInfo
import com.garderex.userapp.domain.model.RefundDetail
import com.garderex.userapp.domain.model.toMallTypeCode
import com.garderex.userapp.domain.model.validateCheckout
import com.garderex.userapp.domain.model.validatedLiveSourceOrNull
import com.garderex.userapp.domain.repository.OrderRepository
import kotlin.ranges.coerceIn

/**
 * 订单仓库实现:通过 OrderApi 访问服务端,结果统一包装为 ApiResult。
 */
class OrderRepositoryImpl(
    internal val orderApi: OrderApi,
    private val dispatchers: DispatcherProvider,
    internal val now: () -> Long = { System.currentTimeMillis() },
) : OrderRepository {

    override suspend fun getItemAfterSalePreview(orderId: Long): ApiResult<ItemAfterSalePreview> =
        safeApiCall { orderApi.getItemAfterSalePreview(orderId).toDomain() }

    // Returns only the mapped records of the requested page and drops the server total;
    // getItemAfterSalePage is the variant that also reports paging state.
    override suspend fun getItemAfterSales(page: Int, limit: Int): ApiResult<List<ItemAfterSaleRecord>> =
        safeApiCall { orderApi.getItemAfterSales(page = page, limit = limit).list.map { it.toDomain() } }

    override suspend fun getItemAfterSalePage(page: Int, limit: Int): ApiResult<PageResult<ItemAfterSaleRecord>> =
        safeApiCall {
            val data = orderApi.getItemAfterSales(page = page, limit = limit)
            val list = data.list.map { it.toDomain() }
            // hasMore compares the items covered so far with the server total: page 2, limit 20,
            // total 45 gives 40 < 45, so true, while page 3 gives 60 < 45, so false. The product
            // is computed as Long so a large page times limit cannot overflow Int.
            PageResult(
                items = list,
                page = page,
                pageSize = limit,
                hasMore = page.toLong() * limit < data.total,
                total = data.total,
            )
        }

    override suspend fun getItemAfterSaleDetail(id: Long): ApiResult<ItemAfterSaleRecord> =
        safeApiCall { orderApi.getItemAfterSaleDetail(id).toDomain() }

    override suspend fun createItemAfterSale(
        orderId: Long,
        requestNo: String,
        reason: String,
        remark: String?,
        items: List<ItemAfterSaleApplyLine>,
    ): ApiResult<ItemAfterSaleRecord> =
        safeApiCall {
            // The domain reason and remark are sent as reason and remark (a null remark as ""),
            // each line is converted with toDto, and requestNo is passed through exactly as the caller supplied
            // it.
            orderApi.createItemAfterSale(
                CreateItemAfterSaleRequest(
                    orderId = orderId,
                    requestNo = requestNo,
                    reason = reason,
                    remark = remark.orEmpty(),
                    items = items.map { it.toDto() },
                )
            ).toDomain()
        }

    override suspend fun submitProductReview(
        orderNo: String,
        productId: Long,
        unique: String,
        productScore: Int,
        serviceScore: Int,
        comment: String,
        images: List<String>,
        sku: String,
        logisticsScore: Int?,
        anonymous: Boolean,
    ): ApiResult<Unit> =
        safeApiCall {
            // Every score is clamped to 1..5 before sending, so 0 becomes 1 and 7 becomes 5, and a
            // null logistics score stays null. Images are joined with commas, so ["a.jpg","b.jpg"]
            // is sent as "a.jpg,b.jpg".
            orderApi.submitProductReview(
                SubmitProductReviewRequest(
                    orderNo = orderNo,
                    productId = productId,
                    unique = unique,
                    productScore = productScore.coerceIn(1, 5),
                    serviceScore = serviceScore.coerceIn(1, 5),
                    logisticsScore = logisticsScore?.coerceIn(1, 5),
                    anonymous = anonymous,
                    comment = comment,
                    pics = images.joinToString(","),
                    sku = sku,
                )
            )
            // The server response is discarded; callers learn only whether the call succeeded.
            Unit
        }

    override suspend fun getOrders(
        status: OrderStatus?,
        page: Int,
        limit: Int,
        mallType: Int,
    ): ApiResult<List<Order>> =
        safeApiCall {
            // A null status sends no type filter; otherwise the status is converted with
            // toMallTypeCode. now() is read again for every order during mapping, not once for the
            // whole list.
            orderApi.getOrderList(
                type = status?.toMallTypeCode(),
                page = page,
                limit = limit,
                mallType = mallType,
            ).list.map { it.toDomain(now()) }
        }

    override suspend fun getOrderPage(
        status: OrderStatus?,
        page: Int,
        limit: Int,
        mallType: Int,
    ): ApiResult<PageResult<Order>> =
        safeApiCall {
            val data = orderApi.getOrderList(
                type = status?.toMallTypeCode(),
                page = page,
                limit = limit,
                mallType = mallType,
            )
            val orders = data.list.map { it.toDomain(now()) }
            // Prefers total and falls back to count; if both are null, paging must be guessed from
            // the page size.
            val total = data.total ?: data.count
            // With a known total this uses the same arithmetic as the after-sale page. Without
            // one, a full page is taken to mean more may follow: limit 20 with 20 items gives
            // true, while 12 items gives false.
            val hasMore = if (total != null) page.toLong() * limit < total else data.list.size >= limit
            PageResult(items = orders, page = page, pageSize = limit, hasMore = hasMore, total = total)
        }

    // Both public entry points delegate to createPreOrderInternal. createLivePreOrder requires
    // non-null ids at the type level, but its ids still go through the same live-source validation
    // and may be dropped.
    override suspend fun createPreOrder(
        preOrderType: String,
        details: List<PreOrderDetailDto>,
        mallType: Int,
        liveRoomId: Long?,
        liveSessionId: Long?,
    ): ApiResult<String> = createPreOrderInternal(
        preOrderType = preOrderType,
        details = details,
        mallType = mallType,
        liveRoomId = liveRoomId,
        liveSessionId = liveSessionId,
    )

    override suspend fun createLivePreOrder(
        preOrderType: String,
        details: List<PreOrderDetailDto>,
        mallType: Int,
        liveRoomId: Long,
        liveSessionId: Long,
    ): ApiResult<String> = createPreOrderInternal(
        preOrderType = preOrderType,
        details = details,
        mallType = mallType,
        liveRoomId = liveRoomId,
        liveSessionId = liveSessionId,
    )

    private suspend fun createPreOrderInternal(
        preOrderType: String,
        details: List<PreOrderDetailDto>,
        mallType: Int,
        liveRoomId: Long?,
        liveSessionId: Long?,
    ): ApiResult<String> {
        // 仅在直播来源校验通过时携带直播间与场次 id。
        val live = validatedLiveSourceOrNull(liveRoomId, liveSessionId, mallType)
        // A success without a non-blank preOrderNo is turned into an Error, Error and NetworkError
        // are returned as they came, and any other ApiResult variant becomes the generic error.
        return when (
            val result = safeApiCall {
                orderApi.createPreOrder(
                    PreOrderRequest(
                        mallType = mallType,
                        preOrderType = preOrderType,
                        liveRoomId = live?.roomId,
                        liveSessionId = live?.sessionId,
                        orderDetails = details,
                    )
                )
            }
        ) {
            is ApiResult.Success -> result.data.preOrderNo
                ?.takeIf { it.isNotBlank() }
                ?.let { ApiResult.Success(it) }
                ?: ApiResult.Error(VALIDATION_ERROR_CODE, "预下单失败：未返回预下单号")
            is ApiResult.Error,
            is ApiResult.NetworkError,
            -> result
            else -> ApiResult.Error(VALIDATION_ERROR_CODE, GENERIC_ERROR)
        }
    }

    // The requested number is passed to the mapper as a fallback for the resulting OrderConfirm.
    override suspend fun loadPreOrder(preOrderNo: String): ApiResult<OrderConfirm> =
        safeApiCall { orderApi.loadPreOrder(preOrderNo).toDomain(preOrderNo = preOrderNo) }

    // This convenience overload only packs its arguments into an OrderComputeRequest and
    // delegates, so both overloads share one API call.
    override suspend fun computeOrderPrice(
        preOrderNo: String,
        addressId: Long?,
        couponId: Long?,
        useIntegral: Boolean,
        shippingType: Int,
        mallType: Int,
    ): ApiResult<OrderComputeResultDto> =
        computeOrderPrice(
            OrderComputeRequest(
                mallType = mallType,
                addressId = addressId,
                useIntegral = useIntegral,
                couponId = couponId,
                shippingType = shippingType,
                preOrderNo = preOrderNo,
            )
        )

    override suspend fun computeOrderPrice(
        request: OrderComputeRequest,
    ): ApiResult<OrderComputeResultDto> =
        safeApiCall { orderApi.computeOrderPrice(request) }

    override suspend fun submitMallOrder(request: MallOrderCreateRequest): ApiResult<String> {
        // 仅在直播来源校验通过时携带直播间与场次 id。
        val live = validatedLiveSourceOrNull(request.liveRoomId, request.liveSessionId, request.mallType)
        // copy replaces only the two live ids. When validation fails, both ids are sent as null
        // and every other field of the request stays unchanged.
        val safeRequest = request.copy(liveRoomId = live?.roomId, liveSessionId = live?.sessionId)
        // The order number is taken through resolveOrderNo; a blank or missing number after a
        // successful call is reported as an Error, not as success.
        return when (val result = safeApiCall { orderApi.createMallOrder(safeRequest) }) {
            is ApiResult.Success -> result.data.resolveOrderNo()
                ?.takeIf { it.isNotBlank() }
                ?.let { ApiResult.Success(it) }
                ?: ApiResult.Error(VALIDATION_ERROR_CODE, "下单成功但未返回订单号")
            is ApiResult.Error,
            is ApiResult.NetworkError,
            -> result
            else -> ApiResult.Error(VALIDATION_ERROR_CODE, GENERIC_ERROR)
        }
    }

    override suspend fun requestMallPayment(
        orderNo: String,
        mallType: Int,
        payType: String,
        payChannel: String,
        integralDeductionCount: Int,
    ): ApiResult<MallPaymentLaunch> =
        when (
            val result = safeApiCall {
                orderApi.mallPayment(
                    MallPaymentRequest(
                        mallType = mallType,
                        orderNo = orderNo,
                        payType = payType,
                        payChannel = payChannel,
                        integralDeductionCount = integralDeductionCount,
                    )
                )
            }
        ) {
            is ApiResult.Success -> {
                val payload = result.data
                // 优先使用服务端返回的支付方式,为空时回退到请求的支付方式。
                when (val method = payload.payType?.takeIf { it.isNotBlank() } ?: payType) {
                    "weixinApp", "weixin" -> payload.prepayWithRequestPaymentResponse
                        ?.toDomainOrNull()
                        ?.let { ApiResult.Success(MallPaymentLaunch.WeChat(it)) }
                        ?: ApiResult.Error(VALIDATION_ERROR_CODE, "微信支付参数不完整")
                    "alipay" -> payload.alipayRequest
                        ?.takeIf { it.isNotBlank() }
                        ?.let { ApiResult.Success(MallPaymentLaunch.Alipay(it)) }
                        ?: ApiResult.Error(VALIDATION_ERROR_CODE, "支付宝支付参数不完整")
                    "yue" -> ApiResult.Success(MallPaymentLaunch.Balance)
                    else -> ApiResult.Error(
                        VALIDATION_ERROR_CODE,
                        "暂不支持该支付方式：$method",
                    )
                }
            }
            is ApiResult.Error,
            is ApiResult.NetworkError,
            -> result
            else -> ApiResult.Error(VALIDATION_ERROR_CODE, GENERIC_ERROR)
        }

    override suspend fun getOrderDetail(orderNo: String): ApiResult<Order> =
        safeApiCall { orderApi.getOrderDetail(orderNo).toDomain(now = now()) }

    // Reads the same detail endpoint as getOrderDetail but maps it with toPaymentResultInfo.
    override suspend fun getPaymentResultInfo(orderNo: String): ApiResult<PaymentResultInfo> =
        safeApiCall { orderApi.getOrderDetail(orderNo).toPaymentResultInfo() }

    override suspend fun createOrder(draft: OrderDraft): ApiResult<Order> {
        // 下单前校验结算条件。
        val invalid = validateCheckout(
            items = draft.items,
            hasAddress = draft.address != null,
            total = draft.total,
            allInStock = draft.allInStock,
        ) as? CheckoutValidation.Invalid
        // An Invalid validation result returns before any network call and carries the validation
        // message as the error text.
        if (invalid != null) return ApiResult.Error(VALIDATION_ERROR_CODE, invalid.message)

        // 购物车 id 以逗号拼接。
        val cartIds = draft.cartIds.joinToString(",")
        // Cart ids [3, 8] are sent as "3,8". addressId is 0L when the draft has no address, and
        // couponId is null when no coupon is applied.
        val request = OrderCreateRequest(
            cartIds = cartIds,
            addressId = draft.address?.id ?: 0L,
            couponId = draft.appliedCoupon?.couponId,
            payChannel = draft.payChannel,
        )

        return when (val created = safeApiCall { orderApi.createOrder(request) }) {
            // 建单后以订单号拉取完整订单详情。
            is ApiResult.Success -> {
                val orderNo = created.data.resolveOrderNo()
                if (orderNo == null) {
                    ApiResult.Error(VALIDATION_ERROR_CODE, "下单成功但未返回订单号")
                } else {
                    // The result is the order read back by getOrderDetail, so if that read fails
                    // the caller gets its error even though the order was already created.
                    getOrderDetail(orderNo)
                }
            }
            is ApiResult.Error, is ApiResult.NetworkError -> created
            else -> ApiResult.Error(VALIDATION_ERROR_CODE, GENERIC_ERROR)
        }
    }

    override suspend fun requestPayment(orderNo: String, payChannel: String): ApiResult<String> {
        // A successful call must yield non-blank order info through resolveOrderInfo; otherwise it
        // is reported as missing payment parameters.
        return when (val result = safeApiCall { orderApi.payOrder(orderNo, payChannel) }) {
            is ApiResult.Success -> result.data.resolveOrderInfo()
                ?.takeIf { it.isNotBlank() }
                ?.let { ApiResult.Success(it) }
                ?: ApiResult.Error(VALIDATION_ERROR_CODE, "未获取到支付参数")
            is ApiResult.Error, is ApiResult.NetworkError -> result
            else -> ApiResult.Error(VALIDATION_ERROR_CODE, GENERIC_ERROR)
        }
    }

    override suspend fun queryPayResult(
        orderNo: String,
        queryChannel: MallPaymentQueryChannel,
    ): ApiResult<Boolean> {
        // The query channel is sent as its backendValue, and the Boolean from the API is returned
        // as it is.
        return safeApiCall { orderApi.queryPayResult(orderNo, queryChannel.backendValue) }
    }

    override suspend fun cancelOrder(id: Long): ApiResult<Unit> =
        safeApiCall {
            orderApi.cancelOrder(id)
            Unit
        }

    override suspend fun trackLogistics(orderNo: String): ApiResult<LogisticsInfo> =
        safeApiCall {
            val order = orderApi.getOrderDetail(orderNo).toDomain(now = now())
            // Only express delivery with a non-blank delivery id is tracked; any other order
            // yields LogisticsInfo.UNAVAILABLE as a success, not an error.
            if (!order.deliveryType.equals("express", ignoreCase = true) ||
                order.deliveryId.isBlank()
            ) {
                LogisticsInfo.UNAVAILABLE
            } else {
                // Company lookup takes an exact name match first and otherwise accepts the list
                // only if it holds exactly one entry, so an empty list or several non-matching
                // entries yields null.
                val express = orderApi.getExpressList(order.deliveryName).list.let { expressList ->
                    expressList.firstOrNull { it.name == order.deliveryName } ?: expressList.singleOrNull()
                }
                val companyCode = express?.code.orEmpty()
                if (companyCode.isBlank()) {
                    // The exception is thrown inside the safeApiCall block, so it ends the lookup
                    // before any track query is made.
                    throw ApiBusinessException(422, "未找到快递公司，请稍后重试")
                }
                // The order's delivery name and id are given to the mapper as fallbacks for the
                // company name and tracking number.
                orderApi.queryTrack(
                    companyCode = companyCode,
                    trackingNo = order.deliveryId,
                ).toDomain(
                    carrierName = order.deliveryName,
                    requestedTrackingNo = order.deliveryId,
                )
            }
        }

    // Runs the full trackLogistics chain and keeps only its events; an UNAVAILABLE result passes
    // through as a success with whatever events it holds, and unexpected variants become a 422
    // error.
    override suspend fun getLogisticsList(orderNo: String): ApiResult<List<LogisticsEvent>> =
        when (val result = trackLogistics(orderNo)) {
            is ApiResult.Success -> ApiResult.Success(result.data.events)
            is ApiResult.Error, is ApiResult.NetworkError -> result
            else -> ApiResult.Error(422, "物流信息加载失败")
        }

    override suspend fun confirmReceipt(id: Long): ApiResult<Unit> =
        safeApiCall {
            orderApi.confirmReceipt(id)
            Unit
        }

    override suspend fun getRefundReasons(): ApiResult<List<String>> =
        safeApiCall {
            // Each reason is reduced to its text with resolveText, and blank entries are removed
            // from the list.
            orderApi.getRefundReasons()
                .map { it.resolveText() }
                .filter { it.isNotBlank() }
        }

    override suspend fun applyRefund(
        orderId: String,
        reason: String,
        images: List<String>,
        id: Long?,
        expressNo: String,
        explain: String,
    ): ApiResult<Unit> =
        safeApiCall {
            orderApi.applyRefund(orderId, reason, images, id, expressNo, explain)
            Unit
        }

    override suspend fun getRefundDetail(orderId: String): ApiResult<RefundDetail> =
        safeApiCall { orderApi.getRefundDetail(orderId).toDomain() }

    override suspend fun getRefundApplyInfo(orderId: String): ApiResult<RefundApplyInfo> =
        safeApiCall { orderApi.getRefundApplyInfo(orderId).toApplyInfo() }

    override suspend fun getPendingPayOrderCount(): ApiResult<Int> =
        safeApiCall {
            // The count is clamped to 0..999, so 1500 becomes 999 and -2 becomes 0.
            orderApi.getMultiTypeOrderCount().resolvedTotal.coerceIn(0, 999)
        }

    private companion object {
        const val GENERIC_ERROR = "订单操作失败，请稍后重试"
        /**
         * Marks the errors this class builds itself from validation or incomplete responses, apart
         * from the 422 errors in the logistics methods.
         */
        const val VALIDATION_ERROR_CODE = -1
    }
}
