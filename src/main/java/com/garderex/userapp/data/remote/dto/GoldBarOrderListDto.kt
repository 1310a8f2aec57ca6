/*
 * Serializable wrapper for an order list, which stays null rather than empty when the field is
 * absent.
 */
package com.garderex.userapp.data.remote.dto

import kotlinx.serialization.Serializable
import com.ionspin.kotlin.bignum.decimal.BigDecimal
import com.garderex.userapp.core.money.DecimalArithmetic
import com.garderex.userapp.core.money.DecimalOperation
import com.garderex.userapp.core.money.DecimalRounding
import com.garderex.userapp.domain.model.GoldBarOrder
import com.garderex.userapp.domain.model.GoldBarOrderDetail
import com.garderex.userapp.domain.model.GoldBarOrderLine

@Serializable
data class GoldBarOrderListDto(
    val list: List<GoldBarOrderDto>? = null,
)

fun GoldBarOrderRowDto.toDomain(): GoldBarOrder {
    return GoldBarOrder(
        id = id,
        orderNo = orderNo,
        status = status?.toIntOrNull() ?: 0,
        statusName = statusName.orEmpty(),
        productName = productName ?: "-",
        productImage = productImage.orEmpty(),
        payAmount = payAmount?.toDoubleOrNull() ?: 0.0,
        quantity = quantity ?: 1,
        weight = weight?.toDoubleOrNull() ?: 0.0,
        createTime = createTime.orEmpty(),
        invoice = invoice ?: "",
    )
}

fun GoldBarOrderItemDto.toDomain(): GoldBarOrderLine {
    val qty = quantity ?: 1
    val totalWeightText = goldBarLineTotalWeightText(
        weight = weight,
        unitWeight = unitWeight,
        quantity = qty,
    )
    // Keep the server's unit weight when it is a positive finite number, otherwise derive it from the total.
    val unitWeightText = unitWeight?.toDoubleOrNull()
        ?.takeIf { it.isFinite() && it > 0.0 }
        ?.let { unitWeight }
        ?: DecimalArithmetic.calculate(
            left = totalWeightText,
            right = qty.coerceAtLeast(1).toString(),
            operation = DecimalOperation.DIVIDE,
            scale = 4,
            rounding = DecimalRounding.HALF_AWAY_FROM_ZERO,
        )
    return GoldBarOrderLine(
        productName = productName ?: "-",
        productImage = productImage ?: image.orEmpty(),
        metalType = metalType ?: 1,
        weight = totalWeightText.toDouble(),
        quantity = qty,
        laborFee = laborFee?.toDoubleOrNull() ?: 0.0,
        extraFee = extraFee?.toDoubleOrNull() ?: 0.0,
        unitWeight = unitWeightText.toDouble(),
        totalWeightText = totalWeightText,
        unitWeightText = unitWeightText,
    )
}

internal fun goldBarLineTotalWeightText(
    weight: String?,
    unitWeight: String?,
    quantity: Int,
): String {
    fun parse(raw: String?): BigDecimal? {
        val text = raw?.takeUnless { it.isBlank() } ?: return null
        require(text.length <= 128) { "\u8ba2\u5355\u514b\u91cd\u6570\u636e\u8fc7\u957f" }
        val value = BigDecimal.parseString(text)
        require(value >= BigDecimal.ZERO) { "\u8ba2\u5355\u514b\u91cd\u4e0d\u80fd\u4e3a\u8d1f\u6570" }
        return value
    }
    val direct = parse(weight)?.takeIf { it > BigDecimal.ZERO }
    if (direct != null) {
        return direct.toStringExpanded()
            .let { if (it.contains('.')) it.trimEnd('0').trimEnd('.') else it }
    }
    val unit = parse(unitWeight)?.takeIf { it > BigDecimal.ZERO }
    return (unit?.times(BigDecimal.fromInt(quantity.coerceAtLeast(1))) ?: BigDecimal.ZERO)
        .toStringExpanded()
        .let { if (it.contains('.')) it.trimEnd('0').trimEnd('.') else it }
}

fun GoldBarOrderDetailDto.toDomain(): GoldBarOrderDetail {
    val lines = orderItems.map { it.toDomain() }
    return GoldBarOrderDetail(
        id = id,
        orderNo = orderNo,
        status = status?.toIntOrNull() ?: orderStatus ?: 0,
        statusName = statusName.orEmpty(),
        items = lines,
        payAmount = payAmount?.toDoubleOrNull() ?: 0.0,
        payHandlingFee = payHandlingFee?.toDoubleOrNull() ?: 0.0,
        realTimePrice = realTimePrice?.toDoubleOrNull() ?: 0.0,
        deliveryType = deliveryType ?: 3,
        createTime = createTime.orEmpty(),
        expireMs = parseExpireTimeToMs(expireTime)
            ?: parseExpireTimeToMs(lockExpireTime)
            ?: 0L,
        expired = expired ?: false,
        payStatus = payStatus,
        payType = payType.orEmpty(),
        shippingFee = shippingFee?.toDoubleOrNull() ?: 0.0,
        metalType = metalType ?: lines.firstOrNull()?.metalType ?: 1,
        laborAmount = laborAmount?.toDoubleOrNull() ?: 0.0,
        extraFee = extraFee?.toDoubleOrNull() ?: 0.0,
        totalWeight = weight?.toDoubleOrNull()
            ?: lines.fold(BigDecimal.ZERO) { sum, line -> sum + line.totalWeightDecimal }
                .toStringExpanded()
                .toDouble(),
        phone = phone.orEmpty(),
        expressCompany = expressCompany.orEmpty(),
        expressNo = expressNo.orEmpty(),
        pickupCode = pickupCode.orEmpty(),
        landFreight = shippingTemplate?.landFreight?.toDoubleOrNull(),
        airFreight = shippingTemplate?.airFreight?.toDoubleOrNull(),
        shippingOptions = shippingOptions,
        receiverName = receiverName.orEmpty(),
        receiverPhone = receiverPhone.orEmpty(),
        pickupReservationDate = pickupReservationDate.orEmpty(),
        invoice = invoice.orEmpty(),
        checkoutMode = checkoutMode,
        actualPayAmount = actualPayAmount?.toDoubleOrNull(),
        paymentMethod = paymentMethod,
    )
}
