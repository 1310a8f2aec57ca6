/*
 * Pure state transitions and fee calculations for pickup checkout. Each after… function copies the
 * state, clears its loading flags and sets either the loaded items or an error message. Paged
 * loads either merge into or replace the list. The payable amount is the processing fee (per-gram
 * price times a weight parsed to milligrams) plus freight, with a one-fen floor.
 */
package com.garderex.userapp.feature.wallet

import com.garderex.userapp.core.money.Money
import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.core.pagination.PageResult
import com.garderex.userapp.domain.model.MaterialReservation
import com.garderex.userapp.domain.model.WithdrawOrder

/**
 * Returns to the list page and clears the selected order, integral request key and paying flag.
 * hasLoadedReservations is reset, so the reservations count as not yet loaded.
 */
fun PickupCheckoutState.afterPaymentCompleted(): PickupCheckoutState =
    copy(
        page = PickupPage.LIST,
        hasLoadedReservations = false,
        selectedOrder = null,
        integralConfirmRequestKey = null,
        integralSubmittedWithPayment = false,
        paying = false,
    )

/**
 * Handles the unpaged reservation call: the whole list replaces the old one, and paging is pinned
 * to page 1 with no more pages. On failure the existing list is kept.
 */
fun PickupCheckoutState.afterReservationsLoaded(
    result: ApiResult<List<MaterialReservation>>,
): PickupCheckoutState =
    when (result) {
        is ApiResult.Success ->
            copy(
                loading = false,
                refreshing = false,
                reservationsPage = 1,
                reservationsHasMore = false,
                loadingMore = false,
                loadMoreError = null,
                reservations = result.data,
                error = null,
            )
        else ->
            copy(
                loading = false,
                refreshing = false,
                loadingMore = false,
                error = result.message("预约列表加载失败"),
            )
    }

/**
 * With append, the new page follows the current items and later duplicates by id are dropped;
 * otherwise the page replaces the list. An append failure goes only to loadMoreError, so the
 * loaded items stay shown.
 */
fun PickupCheckoutState.afterReservationPageLoaded(
    result: ApiResult<PageResult<MaterialReservation>>,
    append: Boolean,
): PickupCheckoutState =
    when (result) {
        is ApiResult.Success ->
            copy(
                loading = false,
                refreshing = false,
                reservationsPage = result.data.page,
                reservationsHasMore = result.data.hasMore,
                loadingMore = false,
                loadMoreError = null,
                reservations =
                    if (append) (reservations + result.data.items).distinctBy { it.id }
                    else result.data.items,
                error = null,
            )
        else -> {
            val message = result.message("预约列表加载失败")
            copy(
                loading = false,
                refreshing = false,
                loadingMore = false,
                loadMoreError = if (append) message else null,
                // 仅在首屏且列表为空时展示整页错误。
                error = if (!append && reservations.isEmpty()) message else null,
            )
        }
    }

/**
 * Same rules as afterReservationPageLoaded, applied to the order list and its own page, hasMore
 * and error fields.
 */
fun PickupCheckoutState.afterOrderPageLoaded(
    result: ApiResult<PageResult<WithdrawOrder>>,
    append: Boolean,
): PickupCheckoutState =
    when (result) {
        is ApiResult.Success ->
            copy(
                loading = false,
                refreshing = false,
                ordersPage = result.data.page,
                ordersHasMore = result.data.hasMore,
                loadingMoreOrders = false,
                orderLoadMoreError = null,
                orders =
                    if (append) (orders + result.data.items).distinctBy { it.id }
                    else result.data.items,
                ordersError = null,
            )
        else -> {
            val fallback = "提货订单加载失败"
            val message = result.message(fallback)
            copy(
                loading = false,
                refreshing = false,
                loadingMoreOrders = false,
                orderLoadMoreError = if (append) message else null,
                // 仅在首屏且列表为空时展示整页错误。
                ordersError = if (!append && orders.isEmpty()) message else null,
            )
        }
    }

/**
 * Only these two exact strings open checkout; anything else returns false.
 */
fun canOpenPickupCheckout(pickupAction: String): Boolean =
    pickupAction == "CREATE_ORDER" || pickupAction == "CONTINUE_PAYMENT"

/**
 * Example: 250 fen per gram with "1.5" gives 1500 mg, and 250 * 1500 / 1000 = 375 fen. Integer
 * division drops any fraction of a fen.
 */
fun calculatePickupProcessingFee(
    feePerGram: Money,
    reservedWeight: String,
): Money {
    // Parsed before the fee check, so an invalid weight throws even when the fee is zero.
    val weightMg = parsePickupWeightMilligrams(reservedWeight)
    if (feePerGram.fen <= 0L) return Money.ofFen(0L)
    // weightMg is at least 1, so the division cannot fail, and it rejects fees whose product with
    // the weight would overflow Long.
    require(feePerGram.fen <= Long.MAX_VALUE / weightMg) { "提货手续费金额过大" }
    // 克重以毫克计，折回每克单价。
    return Money.ofFen(feePerGram.fen * weightMg / 1000L)
}

/**
 * Returns a message that blocks payment, or null. Only deliveryType 1 is checked: loading or a
 * query error blocks payment, and loaded options must include the chosen expressCompany.
 */
val PickupCheckoutState.shippingBlockReason: String?
    get() =
        when {
            deliveryType != 1 -> null
            shippingLoading -> "正在查询运费"
            shippingError != null -> shippingError
            shippingOptions == null -> null
            shippingOptions.none { it.expressType == expressCompany } -> "暂无可用快递方式"
            else -> null
        }

private fun PickupCheckoutState.pickupFreightFor(
    deliveryType: Int,
    expressCompany: Int,
    isSvip: Boolean = this.isSvip,
): Money =
    when {
        deliveryType != 1 -> Money.ofFen(0L)
        shippingOptions == null -> calculatePickupFreight(deliveryType, expressCompany, isSvip)
        else -> Money.ofYuan(shippingOptions.firstOrNull { it.expressType == expressCompany }?.shippingFee ?: "0")
    }

fun calculatePickupFreight(
    deliveryType: Int,
    expressCompany: Int,
    isSvip: Boolean,
): Money =
    when (deliveryType) {
        1 -> {
            // Company 2 costs 1500 fen, 3 costs 2400 and any other 0. With SVIP, (1500 + 1) / 2 =
            // 750 and (2400 + 1) / 2 = 1200.
            val baseFen = when (expressCompany) {
                2 -> 1500L
                3 -> 2400L
                else -> 0L
            }
            // SVIP 运费半价，按分向上取整。
            Money.ofFen(if (isSvip) (baseFen + 1L) / 2L else baseFen)
        }
        else -> Money.ofFen(0L)
    }

/**
 * Even when both fees are zero, this yields 1 fen.
 */
fun PickupCheckoutState.payableBeforeIntegral(): Money =
    // 应付金额最低 1 分。
    Money.ofFen((processingFee.fen + freightFee.fen).coerceAtLeast(1L))

/**
 * The confirmed integral preview's payableAfter wins only when at least one item is selected and
 * the value is not blank.
 */
fun PickupCheckoutState.finalPayable(): String =
    integral
        .takeIf { it.selectedCount > 0 }
        ?.confirmedPreview
        ?.payableAfter
        ?.ifBlank { null }
        ?: payableBeforeIntegral().formatYuan()

/**
 * A string that fails to parse makes this return false instead of throwing.
 */
fun hasSufficientPickupBalance(
    balanceYuan: String,
    payableYuan: String,
): Boolean =
    runCatching { Money.ofYuan(balanceYuan).fen >= Money.ofYuan(payableYuan).fen }.getOrDefault(false)

/**
 * For any deliveryType other than 1, both this and pickupIntegralAddressId send 0.
 */
fun pickupIntegralExpressType(
    deliveryType: Int,
    expressCompany: Int,
): Int = expressCompany.takeIf { deliveryType == 1 } ?: 0

fun pickupIntegralAddressId(
    deliveryType: Int,
    selectedAddressId: Long?,
): Long = selectedAddressId?.takeIf { deliveryType == 1 } ?: 0L

// 将克重字符串解析为毫克，小数部分最多保留三位。
private fun parsePickupWeightMilligrams(raw: String): Long {
    val value = raw.trim()
    require(value.isNotEmpty() && !value.startsWith('-')) { "预约克重无效" }
    // One leading plus is removed, and at most two digit-only parts may remain, so "1.2.3" and
    // "1e3" are rejected.
    val parts = value.removePrefix("+").split('.')
    require(parts.size <= 2 &&
        parts[0].all(Char::isDigit) &&
        parts.getOrElse(1) { "" }.all(Char::isDigit)) { "预约克重无效" }
    val integerPart = parts[0].ifEmpty { "0" }.toLong()
    // Example: "12.3456" gives 12 and "345", which makes 12345 mg; ".5" makes 500 mg.
    val fractionalPart = parts.getOrElse(1) { "" }.take(3).padEnd(3, '0').toLongOrNull() ?: 0L
    require(integerPart <= (Long.MAX_VALUE - fractionalPart) / 1000L) { "预约克重过大" }
    // A weight that rounds down to zero milligrams, such as "0.0004", is rejected.
    return (integerPart * 1000L + fractionalPart).takeIf { it > 0L } ?: throw IllegalArgumentException("预约克重无效")
}

private fun Int.toMetalConfigKey(): String =
    when (this) {
        2 -> "pt"
        3 -> "ag"
        1 -> "au"
        else -> ""
    }

/**
 * A blank server message, a network error and any other result all use the caller's fallback text.
 */
private fun ApiResult<*>.message(fallback: String): String =
    when (this) {
        is ApiResult.Error -> message.ifBlank { fallback }
        is ApiResult.NetworkError -> fallback
        else -> fallback
    }
