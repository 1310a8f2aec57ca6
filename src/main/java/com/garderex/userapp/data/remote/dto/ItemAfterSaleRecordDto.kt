package com.garderex.userapp.data.remote.dto

import com.garderex.userapp.core.network.FlexibleStringOrNullSerializer
import kotlinx.serialization.Serializable

/**
 * 售后记录详情
 */
@Serializable
data class ItemAfterSaleRecordDto(
    val id: Long = 0,
    val aftersaleNo: String = "",
    val orderNo: String = "",
    val processStatus: Int = 0,
    val totalQty: Int = 0,
    /** 预计退款金额（可能为数字或字符串） */
    @Serializable(with = FlexibleStringOrNullSerializer::class)
    val estimatedRefundAmount: String? = null,
    /** 实际退款金额（可能为数字或字符串） */
    @Serializable(with = FlexibleStringOrNullSerializer::class)
    val refundAmount: String? = null,
    val estimatedRefundIntegral: Int = 0,
    val refundIntegral: Int = 0,
    /** 退货重量（可能为数字或字符串） */
    @Serializable(with = FlexibleStringOrNullSerializer::class)
    val returnWeight: String? = null,
    val source: String = "",
    val reason: String = "",
    val remark: String = "",
    val rejectReason: String = "",
    val closeReason: String = "",
    @Serializable(with = FlexibleStringOrNullSerializer::class)
    val createTime: String? = null,
    val details: List<ItemAfterSaleDetailDto> = emptyList()
)
