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
import com.garderex.userapp.data.remote.dto.MaterialFeeBarDto
import com.garderex.userapp.data.remote.dto.MaterialFeeDetailsDto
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
    internal val api: WithdrawApi,
    private val dispatchers: DispatcherProvider
) : WithdrawRepository {
    // The calls themselves live in the WithdrawRepositoryImpl*.kt and *Call.kt files beside this
    // one; each member here runs one of them on the IO dispatcher under safeApiCall.
    override suspend fun createOrder(
        metal: MetalType,
        weight: Weight,
        fulfillmentType: FulfillmentType
    ): ApiResult<String> = withContext(dispatchers.io) {
        createOrderChecked(weight, metal, fulfillmentType)
    }

    override suspend fun getOrders(page: Int): ApiResult<List<WithdrawOrder>> =
        withContext(dispatchers.io) {
            // Page numbers below 1 are raised to 1, so 0 or -3 both request page 1.
            safeApiCall { fetchOrders(page.coerceAtLeast(1)) }
        }

    override suspend fun getOrdersPage(page: Int, limit: Int): ApiResult<PageResult<WithdrawOrder>> =
        withContext(dispatchers.io) {
            safeApiCall { fetchOrdersPage(page.coerceAtLeast(1), limit) }
        }

    override suspend fun getAvailableReservationDates(metalType: Int, weight: Double): ApiResult<List<String>> =
        withContext(dispatchers.io) {
            safeApiCall { fetchAvailableReservationDates(metalType, weight) }
        }

    override suspend fun cancelOrder(orderNo: String): ApiResult<Unit> =
        withContext(dispatchers.io) {
            safeApiCall { cancelOrderCall(orderNo) }
        }

    override suspend fun createReservation(
        orderNo: String,
        reservationDate: String,
        contactPhone: String?
    ): ApiResult<Unit> = withContext(dispatchers.io) {
        safeApiCall { createReservationCall(orderNo, reservationDate, contactPhone) }
    }

    override suspend fun cancelReservation(reservationId: Long): ApiResult<Unit> =
        withContext(dispatchers.io) {
            safeApiCall { cancelReservationCall(reservationId) }
        }

    override suspend fun getReservations(page: Int): ApiResult<List<MaterialReservation>> =
        withContext(dispatchers.io) {
            safeApiCall { fetchReservations(page) }
        }

    override suspend fun getReservationsPage(
        page: Int,
        limit: Int
    ): ApiResult<PageResult<MaterialReservation>> = withContext(dispatchers.io) {
        safeApiCall { fetchReservationsPage(page.coerceAtLeast(1), limit) }
    }

    override suspend fun getReservationDetail(reservationId: Long): ApiResult<MaterialReservation> =
        withContext(dispatchers.io) {
            safeApiCall { fetchReservationDetail(reservationId) }
        }

    override suspend fun createPickupOrder(
        request: PickupOrderRequest
    ): ApiResult<PickupOrderResult> = withContext(dispatchers.io) {
        createPickupOrderChecked(request)
    }

    override suspend fun getMaterialInventory(metalType: Int): ApiResult<List<MaterialInventory>> =
        withContext(dispatchers.io) {
            safeApiCall { fetchMaterialInventory(metalType) }
        }

    override suspend fun createMaterialReservation(
        metalType: Int,
        reservationDate: String,
        reservedWeight: String,
        remark: String,
        bars: Map<Long, Int>,
        expectedFeeDetails: MaterialFeeDetails?
    ): ApiResult<Unit> = withContext(dispatchers.io) {
        createMaterialReservationChecked(metalType, reservedWeight, reservationDate, bars, remark, expectedFeeDetails)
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
    internal fun mapWithdrawOrder(dto: WithdrawOrderDto): WithdrawOrder? {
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
    internal fun mapReservation(dto: ReservationDto): MaterialReservation? {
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
    internal fun MaterialFeeDetails.toDto(): MaterialFeeDetailsDto {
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

    internal companion object {
        val PHONE_REGEX = Regex("^1[3-9]\\d{9}$")
    }
}
