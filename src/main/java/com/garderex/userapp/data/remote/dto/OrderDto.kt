/*
 * Describes one order as it arrives from the remote API, for kotlinx.serialization to decode. The
 * class only holds data; picking among its overlapping fields is left to whatever code reads it.
 * Several values can arrive under a camelCase key or a snake_case key, and each key form fills its
 * own property. Line items can come under any of four list keys, each kept separately. The
 * merchant is decoded into a nested OrderMerchantDto.
 */
package com.garderex.userapp.data.remote.dto

import com.garderex.userapp.core.money.Money
import com.garderex.userapp.core.network.FlexibleStringOrNullSerializer
import com.garderex.userapp.domain.model.Address
import com.garderex.userapp.domain.model.Order
import com.garderex.userapp.domain.model.OrderItem
import com.garderex.userapp.domain.model.OrderMerchant
import com.garderex.userapp.domain.model.OrderStatus
import com.garderex.userapp.domain.model.PAYMENT_WINDOW_MS
import com.garderex.userapp.domain.model.PaymentResultInfo
import com.garderex.userapp.domain.model.ProductPricingMode
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a missing key decodes to 0, null or an empty list instead of
 * failing. For example, a body with only "order_no" leaves orderNo null and sets orderNoSnake. The
 * camelCase and snake_case pairs are never merged here, so readers must check both. Prices, times
 * and statuses marked with FlexibleStringOrNullSerializer are read by that serializer, not the
 * default String one.
 */
@Serializable
data class OrderDto(
    val id: Long = 0,
    @Serializable(with = FlexibleStringOrNullSerializer::class) val orderId: String? = null,
    val orderNo: String? = null,
    @SerialName("order_no") val orderNoSnake: String? = null,
    val unique: String? = null,
    @Serializable(with = FlexibleStringOrNullSerializer::class) val status: String? = null,
    @Serializable(with = FlexibleStringOrNullSerializer::class) val orderStatus: String? = null,
    @Serializable(with = FlexibleStringOrNullSerializer::class) val statusName: String? = null,
    @Serializable(with = FlexibleStringOrNullSerializer::class) val orderStatusMsg: String? = null,
    val paid: Boolean? = null,
    val payType: String? = null,
    val mallType: Int? = null,
    val realName: String? = null,
    val userPhone: String? = null,
    val userAddress: String? = null,
    val refundStatus: Int? = null,
    @Serializable(with = FlexibleStringOrNullSerializer::class) val refundPrice: String? = null,
    @Serializable(with = FlexibleStringOrNullSerializer::class) val refundReasonTime: String? = null,
    val refundReasonWap: String? = null,
    val hasItemAftersale: Boolean? = null,
    val itemAftersaleSummaryStatus: String? = null,
    val itemAftersaleCount: Int? = null,
    val itemAftersaleOpenCount: Int? = null,
    val itemAftersaleSuccessQty: Int? = null,
    @Serializable(with = FlexibleStringOrNullSerializer::class) val payPrice: String? = null,
    @Serializable(with = FlexibleStringOrNullSerializer::class) @SerialName("pay_price") val payPriceSnake: String? = null,
    @Serializable(with = FlexibleStringOrNullSerializer::class) val proTotalPrice: String? = null,
    @Serializable(with = FlexibleStringOrNullSerializer::class) val totalPrice: String? = null,
    @Serializable(with = FlexibleStringOrNullSerializer::class) @SerialName("total_price") val totalPriceSnake: String? = null,
    @Serializable(with = FlexibleStringOrNullSerializer::class) val couponPrice: String? = null,
    @Serializable(with = FlexibleStringOrNullSerializer::class) @SerialName("coupon_price") val couponPriceSnake: String? = null,
    @Serializable(with = FlexibleStringOrNullSerializer::class) val payPostage: String? = null,
    @Serializable(with = FlexibleStringOrNullSerializer::class) @SerialName("pay_postage") val payPostageSnake: String? = null,
    @Serializable(with = FlexibleStringOrNullSerializer::class) val freightPrice: String? = null,
    @Serializable(with = FlexibleStringOrNullSerializer::class) val vipLevelDis: String? = null,
    @Serializable(with = FlexibleStringOrNullSerializer::class) val createTime: String? = null,
    @Serializable(with = FlexibleStringOrNullSerializer::class) val payTime: String? = null,
    val deliveryName: String? = null,
    val deliveryType: String? = null,
    val deliveryId: String? = null,
    val sbMerchant: OrderMerchantDto? = null,
    val addTime: Long? = null,
    @SerialName("add_time") val addTimeSnake: Long? = null,
    val orderInfoList: List<OrderProductDto> = emptyList(),
    val cartInfo: List<OrderProductDto> = emptyList(),
    val orderInfo: List<OrderProductDto> = emptyList(),
    val productList: List<OrderProductDto> = emptyList(),
)

/**
 * `now` is used only when neither createTime nor addTime gives a creation time.
 */
fun OrderDto.toDomain(now: Long): Order {
    // The remote id takes the first non-null of several order-number fields, with the numeric id
    // as text as the last resort.
    val orderRemoteId = orderId ?: orderNo ?: orderNoSnake ?: unique ?: id.toString()
    // The first non-empty list wins; productList is used even when it is empty, which yields an
    // order with no items.
    val unifiedProducts = when {
        orderInfoList.isNotEmpty() -> orderInfoList
        cartInfo.isNotEmpty() -> cartInfo
        orderInfo.isNotEmpty() -> orderInfo
        else -> productList
    }
    val unifiedItems = unifiedProducts.map { it.toDomain() }
    // Item subtotals are summed in fen; for example, items of 1200 and 350 fen give 1550.
    val computed = unifiedItems.fold(0L) { acc, it -> acc + it.subtotal.fen }
    // The server's total string is used only when the summed amount is not positive, such as with
    // no items or only unparseable prices.
    val proTotalMoney = if (Money.ofFen(computed).fen > 0) Money.ofFen(computed) else parseMoneyOrZero(proTotalPrice ?: totalPrice ?: totalPriceSnake)

    val orderTotal = proTotalMoney
    val coupon = parseMoneyOrZero(couponPrice ?: couponPriceSnake)
    // The shipping fee is passed on as adjustPrice.
    val payShipping = parseMoneyOrZero(payPostage ?: payPostageSnake ?: freightPrice)

    // 解析 VIP等级优惠
    val vipDiscount = parseMoneyOrZero(vipLevelDis)

    val payMoneyCandidate = payPrice ?: payPriceSnake

    val payMoney = parseMoneyOrZero(payMoneyCandidate)
    // A parseable createTime string takes precedence over addTime, which may be in seconds or
    // milliseconds.
    val createdMillis = parseDateTimeToMillis(createTime) ?: normalizeToMillis(addTime ?: addTimeSnake, now)
    // Payment expires 30 minutes after creation, which is 1,800,000 ms.
    val expiry = createdMillis + PAYMENT_WINDOW_MS

    // An address is built only when at least one receiver field is non-blank; missing fields
    // become empty strings.
    val shipping = if (realName.isNullOrBlank() && userPhone.isNullOrBlank() && userAddress.isNullOrBlank()) {
        null
    } else {
        Address(
            id = 0,
            recipient = realName.orEmpty(),
            phone = userPhone.orEmpty(),
            "",
            detail = userAddress.orEmpty(),
            false,
        )
    }

    // Blank orderStatus or statusName values are skipped, but orderStatusMsg is taken as it is,
    // even when null.
    val finalStatusName = orderStatus?.takeIf { it.isNotBlank() }
        ?: statusName?.takeIf { it.isNotBlank() }
        ?: orderStatusMsg


    val domainStatus = mapOrderStatusV2(status, finalStatusName, paid, refundStatus)

    // 解析退款金额
    val refundMoney = refundPrice?.let {
        // Unlike the other amounts, an unparseable refund price becomes null instead of zero.
        runCatching { Money.ofYuan(it) }.getOrNull()
    }

    // 标准化退款时间（统一为 yyyy-MM-dd HH:mm:ss 格式）
    val formattedRefundTime: String = run {
        // An ISO "T" separator becomes a space, and take(19) drops any fractional seconds or zone
        // suffix; text without a dash at index 4 becomes empty.
        refundReasonTime?.trim()?.replace('T', ' ')?.let { raw ->
            if (raw.length >= 10 && raw[4] == '-') {
                raw.take(19)
            } else {
                ""
            }
        }.orEmpty()
    }

    return Order(
        orderNo = orderRemoteId,
        id = id,
        items = unifiedItems,
        address = shipping,
        appliedCoupon = null,
        itemsTotal = orderTotal,
        couponDeduction = coupon,
        shippingFee = payShipping,
        total = payMoney,
        status = domainStatus,
        createdAtMs = createdMillis,
        payDeadlineMs = expiry,
        statusMessage = orderStatusMsg ?: "",
        createdAtText = createTime ?: "",
        paidAtText = payTime ?: "",
        deliveryName = deliveryName ?: "",
        deliveryType = deliveryType ?: "",
        deliveryId = deliveryId ?: "",
        // 退款申请信息
        refundStatus = refundStatus,
        refundAmount = refundMoney,
        refundAppliedAt = formattedRefundTime,
        refundReason = refundReasonWap ?: "",
        // VIP等级优惠
        vipDiscount = vipDiscount,

        merchant = sbMerchant?.let { merchant ->
            OrderMerchant(
                id = merchant.id,
                name = merchant.merchantName.orEmpty(),
                logo = merchant.merchantLogo.orEmpty(),
            )
        },
        hasItemAftersale = hasItemAftersale == true,
        itemAftersaleSummaryStatus = itemAftersaleSummaryStatus.orEmpty(),
        itemAftersaleCount = itemAftersaleCount ?: 0,
        itemAftersaleOpenCount = itemAftersaleOpenCount ?: 0,
        itemAftersaleSuccessQty = itemAftersaleSuccessQty ?: 0,
        mallType = mallType ?: 0,
    )
}

fun OrderProductDto.toDomain(): OrderItem {
    // 优先从 productInfo 解析，兼容 snake_case
    val pInfo = productInfo ?: productInfoSnake

    // The first positive id among three sources is used, or 0 when there is none.
    val pidInt = productId?.takeIf { it > 0 } 
        ?: productIdSnake?.takeIf { it > 0 } 
        ?: pInfo?.id?.takeIf { it > 0 } 
        ?: 0L

    // storePrice 为 null 时，依次尝试 price 与 productInfo 中的价格
    val priceCandidate = storePrice ?: price ?: pInfo?.price

    // 优先使用 productInfo 中的店铺名称，其次是订单项顶层的店铺名称
    val storeNameCandidate = pInfo?.storeName 
        ?: pInfo?.storeNameSnake 
        ?: storeName 
        ?: storeNameSnake 
        ?: ""

    // A price that is missing or unparseable gives a zero unit price.
    val unitPrice = parseMoneyOrZero(priceCandidate)

    // 优先使用 payNum，如果没有则使用 cartNum，再其次使用 cart_num (snake_case)
    val qty = payNum ?: cartNum ?: cartNumSnake ?: 1
    // The emoji field receives the image value, taken from productInfo before the top-level image.
    val productTitle = pInfo?.image ?: image ?: ""
    val skuStr = sku ?: ""
    // Items without any product id all get the id "0".
    return OrderItem(
        sku = pidInt.toString(),
        name = storeNameCandidate,
        unitPrice = unitPrice,
        qty = qty,
        image = productTitle,
        specification = skuStr,
        productId = pidInt,
        pricingMode = ProductPricingMode.fromWire(pricingMode),
    )
}

/**
 * Checks are ordered: a positive refundStatus, then cancel codes, then an explicit unpaid flag,
 * then status text, then the numeric code, then the paid flag.
 */
private fun mapOrderStatusV2(statusCode: String?, statusText: String?, paid: Boolean?, refundStatus: Int?): OrderStatus {
    // 退款状态字段 > 0 表示有售后申请
    if ((refundStatus ?: 0) > 0) return OrderStatus.REFUNDING

    val code = statusCode?.trim()
    // These codes count as cancelled even when the paid flag is set.
    if (code == "6" || code == "9" || code == "-1" || code == "-2") return OrderStatus.CANCELLED

    // Only an explicit false matches here; a null paid flag falls through.
    if (paid == false) return OrderStatus.PENDING_PAYMENT

    val text = statusText?.trim()
    if (!text.isNullOrBlank()) {
        // Substring checks run in order, so text containing both 待收货 and 退款 maps to SHIPPED.
        when {
            text.contains("待付款") || text.contains("待支付") -> return OrderStatus.PENDING_PAYMENT
            text.contains("待发货") -> return OrderStatus.PENDING_SHIPMENT
            text.contains("待评价") -> return OrderStatus.PENDING_REVIEW
            text.contains("待收货") || text.contains("已发货") -> return OrderStatus.SHIPPED
            text.contains("已完成") || text.contains("已收货") || text.contains("交易完成") -> return OrderStatus.COMPLETED
            text.contains("退款") || text.contains("退货") -> return OrderStatus.REFUNDING
            text.contains("已取消") || text.contains("取消") -> return OrderStatus.CANCELLED
        }
    }

    if (code != null) {
        return when (code) {
            "0" -> OrderStatus.PENDING_SHIPMENT
            "1" -> OrderStatus.SHIPPED
            "2" -> OrderStatus.PENDING_REVIEW
            "3", "4" -> OrderStatus.COMPLETED
            else -> {
                // An unrecognised code depends only on the paid flag.
                if (paid == true) OrderStatus.PENDING_SHIPMENT else OrderStatus.PENDING_PAYMENT
            }
        }
    }

    return if (paid == true) OrderStatus.PENDING_SHIPMENT else OrderStatus.PENDING_PAYMENT
}

/**
 * Reads "yyyy-MM-dd HH:mm:ss" as UTC and returns null for blank input, fewer than three date parts
 * or non-numeric date parts, since the toInt exceptions are caught.
 */
private fun parseDateTimeToMillis(s: String?): Long? {
    if (s.isNullOrBlank()) return null
    return runCatching {
        val parts = s.trim().split(" ")
        val datePart = parts[0].split("-")
        if (datePart.size < 3) return null
        val year = datePart[0].toInt()
        val month = datePart[1].toInt()
        val day = datePart[2].toInt()

        // Without a time part the time is midnight, and a non-numeric time field counts as 0.
        val timePart = if (parts.size > 1) parts[1].split(":") else listOf("0", "0", "0")
        val hour = timePart.getOrElse(0) { "0" }.toIntOrNull() ?: 0
        val minute = timePart.getOrElse(1) { "0" }.toIntOrNull() ?: 0
        val second = timePart.getOrElse(2) { "0" }.toIntOrNull() ?: 0

        // 以 1970-01-01 00:00:00 为起点逐年、逐月累计天数，不考虑时区
        var days = 0L
        // Years before 1970 add no days.
        for (y in 1970 until year) {
            days += if (isLeapYear(y)) 366 else 365
        }
        val monthDays = intArrayOf(31, if (isLeapYear(year)) 29 else 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31)
        for (m in 0 until month - 1) {
            days += monthDays[m]
        }
        ((days + (day - 1)) * 86400L + hour * 3600L + minute * 60L + second) * 1000L
    }.getOrNull()
}

/**
 * This is the Gregorian rule: every fourth year is a leap year, except centuries not divisible by
 * 400.
 */
private fun isLeapYear(y: Int): Boolean = (y % 4 == 0 && y % 100 != 0) || y % 400 == 0

private fun parseMoneyOrZero(yuan: String?): Money {
    if (yuan.isNullOrBlank()) return Money.ofFen(0)
    // Any parse failure yields zero fen instead of throwing.
    return runCatching { Money.ofYuan(yuan) }.getOrDefault(Money.ofFen(0))
}

private fun normalizeToMillis(ts: Long?, fallback: Long): Long {
    if (ts == null || ts <= 0L) return fallback
    // Values below 10^12 are taken as seconds; for example, 1,700,000,000 becomes
    // 1,700,000,000,000 ms.
    return if (ts < 1_000_000_000_000L) ts * 1000L else ts
}

fun OrderDto.toPaymentResultInfo(): PaymentResultInfo {
    val mall = mallType ?: 0
    val orderNum = orderId ?: orderNo ?: orderNoSnake ?: unique ?: id.toString()
    val pt = payType.orEmpty()
    // A non-zero mallType overrides payType, and unknown pay types are labelled as balance
    // payment.
    val payMethod = when {
        mall != 0 -> "贝币支付"
        pt == "yue" -> "余额支付"
        pt == "offline" -> "线下支付"
        pt == "alipay" -> "支付宝支付"
        pt == "weixinApp" -> "微信支付"
        else -> "余额支付"
    }
    val amountFen = if (mall == 0) {
        parseMoneyOrZero(payPrice ?: payPriceSnake)
    } else {
        parseMoneyOrZero(totalPrice ?: proTotalPrice ?: totalPriceSnake)
    }
    val amountText = amountFen.formatYuan()
    // The ¥ prefix is added only when mallType is 0.
    val amountDisplay = if (mall == 0) "¥$amountText" else amountText
    return PaymentResultInfo(
        orderNo = orderNum,
        createTime = createTime.orEmpty(),
        payMethod = payMethod,
        payAmount = amountDisplay,
        isPaid = (paid == true),
        mallType = mall,
        payType = pt,
    )
}
