/*
 * Maps a price-preview DTO to the domain model, failing fast with IllegalArgumentException when
 * the delivery type is null or any amount is unusable.
 */
package com.garderex.userapp.data.repository

import com.garderex.userapp.data.remote.dto.GoldBarPricePreviewDto
import com.garderex.userapp.domain.model.GoldBarPricePreview

fun GoldBarPricePreviewDto.toPricePreview(): GoldBarPricePreview =
    GoldBarPricePreview(
        deliveryType = requireNotNull(deliveryType) { "价格试算返回的履约方式无效" },
        expressType = expressType,
        payAmount = requirePreviewAmount(payAmount, "应付金额"),
        laborAmount = requirePreviewAmount(laborAmount, "工费"),
        extraFee = requirePreviewAmount(extraFee, "附加费"),
        shippingFee = requirePreviewAmount(shippingFee, "运费"),
        payHandlingFee = requirePreviewAmount(payHandlingFee, "支付手续费"),
    )

/**
 * Null, unparsable, NaN, infinite or negative strings all throw; "12.5" gives 12.5, while "-1"
 * throws.
 */
private fun requirePreviewAmount(value: String?, label: String): Double =
    value?.toDoubleOrNull()
        ?.takeIf { it.isFinite() && it >= 0.0 }
        ?: throw IllegalArgumentException("价格试算返回的${label}无效")
