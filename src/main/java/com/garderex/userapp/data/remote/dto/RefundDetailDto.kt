/*
 * Decodes a refund detail payload whose keys may arrive in camelCase or snake_case and maps it to
 * two domain models: the refund detail view and the data for a refund application. In both
 * mappings the camelCase value wins whenever it is present, and the snake_case twin is only the
 * fallback.
 */
package com.garderex.userapp.data.remote.dto

import com.garderex.userapp.core.money.Money
import com.garderex.userapp.core.network.FlexibleStringOrNullSerializer
import com.garderex.userapp.domain.model.RefundApplyInfo
import com.garderex.userapp.domain.model.RefundDetail
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field is nullable or defaults to an empty list, so missing keys decode without failing.
 */
@Serializable
data class RefundDetailDto(
    val id: Long? = null,
    val mallType: Int? = null,
    @Serializable(with = FlexibleStringOrNullSerializer::class)
    val orderId: String? = null,
    @SerialName("order_id") @Serializable(with = FlexibleStringOrNullSerializer::class)
    val orderIdSnake: String? = null,
    val paid: Boolean? = null,
    @Serializable(with = FlexibleStringOrNullSerializer::class)
    val payPrice: String? = null,
    @SerialName("pay_price") @Serializable(with = FlexibleStringOrNullSerializer::class)
    val payPriceSnake: String? = null,
    val totalNum: Int? = null,
    @SerialName("total_num") val totalNumSnake: Int? = null,
    val orderInfoList: List<OrderProductDto> = emptyList(),
    val reason: String? = null,
    @Serializable(with = FlexibleStringOrNullSerializer::class)
    val status: String? = null,
    val statusName: String? = null,
    val pics: String? = null,
    val images: List<String> = emptyList(),
    val imageList: List<String> = emptyList(),
) {
    /**
     * The status name falls back to the raw status text, and then to an empty string.
     */
    fun toDomain(): RefundDetail = RefundDetail(
        orderId = orderId ?: orderIdSnake.orEmpty(),
        reason = reason.orEmpty(),
        status = statusName ?: status.orEmpty(),
        images = when {
            // Image sources are tried in order, and the first non-empty one is used.
            images.isNotEmpty() -> images
            imageList.isNotEmpty() -> imageList
            // The comma-separated form is split, trimmed and stripped of blanks, so " a.jpg,
            // ,b.jpg" yields ["a.jpg", "b.jpg"].
            !pics.isNullOrBlank() -> pics!!.split(",").map { it.trim() }.filter { it.isNotBlank() }
            else -> emptyList()
        },
    )

    /** 用订单信息构建退款申请所需数据。 */
    fun toApplyInfo(): RefundApplyInfo = RefundApplyInfo(
        id = id ?: 0L,
        mallType = mallType ?: 0,
        orderNo = orderId ?: orderIdSnake.orEmpty(),
        paid = paid == true,
        payPrice = runCatching { Money.ofYuan(payPrice ?: payPriceSnake ?: "0") }.getOrElse { Money.ofFen(0L) },
        totalNum = totalNum ?: totalNumSnake ?: orderInfoList.sumOf { it.cartNum ?: it.cartNumSnake ?: 1 },
        items = orderInfoList.map { it.toDomain() },
    )
}
