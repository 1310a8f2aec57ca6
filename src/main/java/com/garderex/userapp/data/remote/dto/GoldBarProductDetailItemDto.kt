package com.garderex.userapp.data.remote.dto

import com.garderex.userapp.core.network.FlexibleStringOrNullSerializer
import kotlinx.serialization.Serializable

/**
 * 金条商品详情：
 * **`weight` / `extraFee` / `laborFee`**：按接口原文经 [FlexibleStringOrNullSerializer] 读取为字符串。
 */
@Serializable
data class GoldBarProductDetailItemDto(
    val id: Long = 0L,
    val name: String = "",
    val images: List<String> = emptyList(),
    val detail: String? = null,
    @Serializable(with = FlexibleStringOrNullSerializer::class)
    val weight: String? = null,
    @Serializable(with = FlexibleStringOrNullSerializer::class)
    val extraFee: String? = null,
    @Serializable(with = FlexibleStringOrNullSerializer::class)
    val laborFee: String? = null,
    /** 发货周期 */
    val deliveryCycle: String? = null,
    /** 虚拟销量（接口字段 fictitiousSales） */
    val fictitiousSales: Long? = null,
    val metalType: Int? = null,
    val stock: Int? = null
)
