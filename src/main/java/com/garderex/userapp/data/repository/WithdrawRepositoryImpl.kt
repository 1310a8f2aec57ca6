/*
 * Maps a payment method code to its pickup pay-type string and checks pickup weight against fixed
 * bounds.
 */
package com.garderex.userapp.data.repository

import com.garderex.userapp.domain.model.PaymentMethodCode
import com.garderex.userapp.core.money.Weight
import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.core.network.safeApiCall
import com.garderex.userapp.core.pagination.PageResult
import com.garderex.userapp.core.util.DispatcherProvider
import com.garderex.userapp.data.remote.api.WithdrawApi
import com.garderex.userapp.data.remote.dto.CancelWithdrawOrderRequest
import com.garderex.userapp.data.remote.dto.CreateMaterialReservationRequest
import com.garderex.userapp.data.remote.dto.CreatePickupOrderRequest
import com.garderex.userapp.data.remote.dto.CreateReservationRequest
import com.garderex.userapp.data.remote.dto.CreateWithdrawOrderRequest
import com.garderex.userapp.data.remote.dto.MaterialFeeBarDto
import com.garderex.userapp.data.remote.dto.MaterialFeeDetailsDto
import com.garderex.userapp.data.remote.dto.PickupOrderItemDto
import com.garderex.userapp.data.remote.dto.ReservationBarItemDto
import com.garderex.userapp.data.remote.dto.ReservationDto
import com.garderex.userapp.data.remote.dto.WithdrawOrderDto
import com.garderex.userapp.domain.model.FulfillmentType
import com.garderex.userapp.domain.model.MaterialFeeBar
import com.garderex.userapp.domain.model.MaterialFeeDetails
import com.garderex.userapp.domain.model.MaterialInventory
import com.garderex.userapp.domain.model.MaterialReservation
import com.garderex.userapp.domain.model.MetalType
import com.garderex.userapp.domain.model.PickupOrderRequest
import com.garderex.userapp.domain.model.PickupOrderResult
import com.garderex.userapp.domain.model.WithdrawOrder
import com.garderex.userapp.domain.model.WithdrawStatus
import com.garderex.userapp.domain.repository.WithdrawRepository
import kotlinx.coroutines.withContext
import java.util.Locale

/**
 * 提货支付方式映射：余额 → yue，支付宝直付 → alipay，易刻支付宝/微信 → yike；其余方式不支持提货。
 */
fun PaymentMethodCode.toPickupPayType(): String = when (this) {
    PaymentMethodCode.BALANCE -> "yue"
    PaymentMethodCode.ALIPAY_DIRECT -> "alipay"
    // Both YIKE variants return the same value, so the string alone cannot tell Alipay from
    // WeChat.
    PaymentMethodCode.YIKE_ALIPAY, PaymentMethodCode.YIKE_WECHAT -> "yike"
    else -> throw IllegalArgumentException("提货不支持该支付方式")
}

/**
 * 提货重量校验：取值须在 100..1_000_000 之间。
 */
fun isWeightValid(weight: Long): Boolean = weight in 100..1_000_000

/*
 * Implements the withdrawal repository by sending domain requests to WithdrawApi and mapping its
 * DTO responses into domain models. Every public method switches to the injected IO dispatcher,
 * runs its body inside safeApiCall and returns an ApiResult, leaving error reporting to
 * safeApiCall. Response records pass through the private mappers, which drop records missing
 * required fields and fill the remaining gaps with defaults. Paged methods wrap the mapped records
 * in PageResult, with fallbacks for paging metadata the server leaves out.
 */
/**
 * Holds no mutable state; api and dispatchers are its only dependencies, so concurrent calls from
 * different coroutines share nothing here.
 */
internal class WithdrawRepositoryImpl(
    private val api: WithdrawApi,
    private val dispatchers: DispatcherProvider
) : WithdrawRepository {
    override suspend fun createOrder(
        metal: MetalType,
        weight: Weight,
        fulfillmentType: FulfillmentType
    ): ApiResult<String> = withContext(dispatchers.io) {
        // getOrThrow turns an unsuccessful payload into an exception inside safeApiCall, so a
        // failed creation never yields an order number.
        safeApiCall {
            // deliveryType 2 marks self-pickup and 1 every other fulfillment type;
            // mapWithdrawOrder reads the same codes back, so both places must change together.
            val orderNo = api.createOrder(
                CreateWithdrawOrderRequest(
                    metalType = metal.code,
                    weight = weight.toGramsString(),
                    deliveryType = if (fulfillmentType == FulfillmentType.SELF_PICKUP) 2 else 1
                )
            ).getOrThrow()
            orderNo
        }
    }

    override suspend fun getOrders(page: Int): ApiResult<List<WithdrawOrder>> =
        withContext(dispatchers.io) {
            safeApiCall {
                // Page numbers below 1 are raised to 1, so 0 or -3 both request page 1. Records
                // rejected by mapWithdrawOrder are dropped, so a page can hold fewer items than
                // the server sent.
                api.getOrders(page = page.coerceAtLeast(1))
                    .mapNotNull(::mapWithdrawOrder)
            }
        }

    override suspend fun getOrdersPage(page: Int, limit: Int): ApiResult<PageResult<WithdrawOrder>> =
        withContext(dispatchers.io) {
            safeApiCall {
                val currentPage = page.coerceAtLeast(1)
                val response = api.getOrdersPage(currentPage, limit).getOrThrow()
                // When the response omits paging metadata, the requested page is kept, totalPages
                // falls back to 1 and totalElements to 0. For example, page 3 with no metadata
                // yields currentPage 3 but totalPages 1.
                PageResult(
                    items = response.records.mapNotNull(::mapWithdrawOrder),
                    currentPage = response.currentPage ?: currentPage,
                    totalPages = response.totalPages ?: 1,
                    totalElements = response.totalElements ?: 0
                )
            }
        }

    override suspend fun getAvailableReservationDates(metalType: Int, weight: Double): ApiResult<List<String>> =
        withContext(dispatchers.io) {
            safeApiCall {
                // The weight goes out through Double.toString, so 10.0 is sent as "10.0" rather
                // than through the Weight gram formatting used by createOrder.
                api.getAvailableReservationDates(
                    metalType = metalType,
                    weight = weight.toString()
                ).getOrThrow()
            }
        }

    override suspend fun cancelOrder(orderNo: String): ApiResult<Unit> =
        withContext(dispatchers.io) {
            safeApiCall {
                api.cancelOrder(CancelWithdrawOrderRequest(orderNo))
                // The call's return value is discarded, so success here means only that the
                // request completed without throwing.
                Unit
            }
        }

    override suspend fun createReservation(
        orderNo: String,
        reservationDate: String,
        contactPhone: String
    ): ApiResult<Unit> = withContext(dispatchers.io) {
        safeApiCall {
            api.createReservation(
                CreateReservationRequest(
                    orderNo = orderNo,
                    reservationDate = reservationDate,
                    contactPhone = contactPhone
                )
            )
            // As with cancelOrder, the response is not read, and success means the call did not
            // throw.
            Unit
        }
    }

    override suspend fun cancelReservation(reservationId: Long): ApiResult<Unit> =
        withContext(dispatchers.io) {
            safeApiCall {
                api.cancelReservation(reservationId)
                Unit
            }
        }

    override suspend fun getReservations(page: Int): ApiResult<List<MaterialReservation>> =
        withContext(dispatchers.io) {
            safeApiCall {
                // Unlike getOrders, the page number is passed through without being raised to 1.
                api.getReservations(page).getOrThrow()
                    .mapNotNull(::mapReservation)
            }
        }

    override suspend fun getReservationsPage(
        page: Int,
        limit: Int
    ): ApiResult<PageResult<MaterialReservation>> = withContext(dispatchers.io) {
        safeApiCall {
            val currentPage = page.coerceAtLeast(1)
            val response = api.getReservationsPage(currentPage, limit).getOrThrow()
            // Missing metadata falls back differently from getOrdersPage: totalPages becomes the
            // current page and totalElements the number of records received. For example, page 2
            // with 7 records and no metadata gives totalPages 2 and totalElements 7.
            PageResult(
                items = response.records.mapNotNull(::mapReservation),
                currentPage = response.currentPage ?: currentPage,
                totalPages = response.totalPages ?: currentPage,
                totalElements = response.totalElements ?: response.records.size
            )
        }
    }

    override suspend fun getReservationDetail(reservationId: Long): ApiResult<MaterialReservation?> =
        withContext(dispatchers.io) {
            safeApiCall {
                // A null payload from getOrNull, or a record that mapReservation rejects, produces
                // a successful null result rather than an error, so callers must treat null as not
                // found.
                api.getReservationDetail(reservationId).getOrNull()?.let(::mapReservation)
            }
        }

    override suspend fun createPickupOrder(
        request: PickupOrderRequest
    ): ApiResult<PickupOrderResult> = withContext(dispatchers.io) {
        safeApiCall {
            // Each pickup item is copied field by field into a PickupOrderItemDto, keeping the
            // list order.
            val orderNo = api.createPickupOrder(
                CreatePickupOrderRequest(
                    reservationId = request.reservationId,
                    receiverName = request.receiverName,
                    receiverPhone = request.receiverPhone,
                    receiverProvince = request.receiverProvince,
                    receiverCity = request.receiverCity,
                    receiverDistrict = request.receiverDistrict,
                    receiverAddress = request.receiverAddress,
                    remark = request.remark,
                    pickupItems = request.pickupItems.map { item ->
                        PickupOrderItemDto(
                            inventoryId = item.inventoryId,
                            separateBarType = item.separateBarType,
                            separateCount = item.separateCount
                        )
                    }
                )
            ).getOrThrow()
            // Only orderNo comes from the server; the message and the "SUBMITTED" status are fixed
            // values built locally.
            PickupOrderResult(
                orderNo = orderNo,
                message = "自提单提交成功",
                status = "SUBMITTED"
            )
        }
    }

    override suspend fun getMaterialInventory(metalType: Int): ApiResult<List<MaterialInventory>> =
        withContext(dispatchers.io) {
            safeApiCall {
                // A metalType of 0 is passed as null, so the request carries no metal type, while
                // any other value is sent as is. Inventory items are then mapped one to one with
                // no filtering.
                api.getMaterialInventory(metalType.takeIf { it != 0 }).getOrThrow()
                    .map { item ->
                        MaterialInventory(
                            id = item.id,
                            name = item.name,
                            metalType = item.metalType,
                            weight = item.weight,
                            price = item.price
                        )
                    }
            }
        }

    override suspend fun createMaterialReservation(
        metalType: Int,
        reservationDate: String,
        reservedWeight: String,
        remark: String?,
        bars: Map<Long, Int>,
        expectedFeeDetails: MaterialFeeDetails
    ): ApiResult<Unit> = withContext(dispatchers.io) {
        safeApiCall {
            // The bars map goes from inventory id to count, and each entry becomes one
            // ReservationBarItemDto in the map's iteration order. expectedFeeDetails is converted
            // by toDto below.
            api.createMaterialReservation(
                CreateMaterialReservationRequest(
                    metalType = metalType,
                    reservedWeight = reservedWeight,
                    reservationDate = reservationDate,
                    barItems = bars.map { (id, count) -> ReservationBarItemDto(id, count) },
                    remark = remark,
                    expectedFeeDetails = expectedFeeDetails.toDto()
                )
            ).getOrThrow()
        }
    }

    private fun parseFulfillment(raw: String?): FulfillmentType =
        when (raw?.uppercase(Locale.ROOT)) {
            "SELF_PICKUP", "SELFPICKUP", "SELF-PICKUP" -> FulfillmentType.SELF_PICKUP
            else -> FulfillmentType.DELIVERY
        }

    // Accepts both status names and the numeric status codes
    private fun parseStatus(raw: String?): WithdrawStatus =
        when (raw?.uppercase(Locale.ROOT)) {
            "SUBMITTED", "0" -> WithdrawStatus.SUBMITTED
            "PROCESSING", "1", "5" -> WithdrawStatus.PROCESSING
            "SHIPPED", "2" -> WithdrawStatus.SHIPPED
            "COMPLETED", "3" -> WithdrawStatus.COMPLETED
            "CANCELLED", "4" -> WithdrawStatus.CANCELLED
            "READY_FOR_PICKUP", "READYFORPICKUP" -> WithdrawStatus.READY_FOR_PICKUP
            else -> WithdrawStatus.SUBMITTED
        }

    /**
     * Converts one order record. It returns null when id, orderNo or weight is missing, or when
     * the weight string cannot be parsed, so list callers drop the record through mapNotNull.
     */
    private fun mapWithdrawOrder(dto: WithdrawOrderDto): WithdrawOrder? {
        val id = dto.id ?: return null
        val orderNo = dto.orderNo ?: return null
        val weightRaw = dto.weight ?: return null
        // Any exception from ofGramsRoundDown is absorbed and the record is treated as unusable,
        // instead of failing the whole list.
        val weight = runCatching { Weight.ofGramsRoundDown(weightRaw) }.getOrNull() ?: return null
        // An unknown or missing metal code falls back to GOLD rather than dropping the record.
        val metal = MetalType.entries.firstOrNull { it.code == dto.metalType } ?: MetalType.GOLD
        val createdAt = dto.createdAt ?: ""
        // Reads deliveryType with the same codes createOrder writes: only 2 means self-pickup, and
        // null or any other value means delivery.
        val fulfillmentType = if (dto.deliveryType == 2) FulfillmentType.SELF_PICKUP else FulfillmentType.DELIVERY
        // Raw fields travel alongside parsed ones. createdAt becomes a number only if it parses as
        // a Long, otherwise 0, and status becomes an int or -1. For example, status "5" parses to
        // PROCESSING with raw code 5, while "ready_for_pickup" parses to READY_FOR_PICKUP with raw
        // code -1.
        return WithdrawOrder(
            id,
            orderNo,
            metal,
            weight,
            fulfillmentType,
            parseStatus(dto.status),
            createdAt.toLongOrNull() ?: 0L,
            dto.weight ?: "",
            dto.status?.toIntOrNull() ?: -1,
            createdAt,
            dto.realTimePrice ?: "",
            dto.expressNo ?: "",
            dto.reservationId,
            dto.pickupCode ?: "",
            dto.receiverName ?: "",
            dto.receiverPhone ?: ""
        )
    }

    /**
     * Converts one reservation record. A null id, a null metalType, or a missing or blank
     * reservedWeight makes it return null, so list callers drop the record and
     * getReservationDetail reports null.
     */
    private fun mapReservation(dto: ReservationDto): MaterialReservation? {
        val id = dto.id ?: return null
        val metalType = dto.metalType ?: return null
        val reservedWeight = dto.reservedWeight?.takeUnless { it.isBlank() } ?: return null
        // The fee details carry the reservation's own service fee
        val feeDetails = dto.feeDetails?.let { details ->
            MaterialFeeDetails(
                details.plateWeight ?: "",
                details.plateFeePerGram ?: "",
                details.barItems.map { bar ->
                    MaterialFeeBar(
                        bar.goldBarInventoryId,
                        bar.barType,
                        bar.barCount,
                        bar.feePerGram ?: "",
                        bar.unitWeight ?: ""
                    )
                },
                dto.serviceFee ?: ""
            )
        }
        // Missing reservationDate, remark and createdAt become empty strings and a missing status
        // becomes 0. orderNo, serviceFee, feeDetails and the pickup fields keep their nulls.
        return MaterialReservation(
            id,
            dto.reservationDate ?: "",
            metalType,
            reservedWeight,
            dto.status ?: 0,
            dto.orderNo,
            dto.remark ?: "",
            dto.createdAt ?: "",
            dto.serviceFee,
            feeDetails,
            dto.feeConfirmationRequired,
            dto.pickupAction,
            dto.pickupBlockedReason
        )
    }

    /**
     * Reverses the fee mapping in mapReservation for sending. A blank plateWeight becomes null,
     * while every other string, even a blank one, goes out unchanged. Each bar's id, name and
     * count fill goldBarInventoryId, barType and barCount.
     */
    private fun MaterialFeeDetails.toDto(): MaterialFeeDetailsDto {
        return MaterialFeeDetailsDto(
            plateWeight = plateWeight.takeUnless { it.isBlank() },
            plateFeePerGram = plateFeePerGram,
            barItems = barItems.map { bar ->
                MaterialFeeBarDto(
                    goldBarInventoryId = bar.id,
                    barType = bar.name,
                    barCount = bar.count,
                    unitWeight = bar.unitWeight,
                    feePerGram = bar.feePerGram
                )
            },
            serviceFee = serviceFee
        )
    }

    private companion object {
        val PHONE_REGEX = Regex("^1[3-9]\\d{9}$")
    }
}
