package com.garderex.userapp.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * 金条盘存收款配置：字段为 camelCase，也兼容 snake_case。
 */
@Serializable
data class GoldBarInventoryDto(
    val metalCode: Int = 1,
    @SerialName("metal_code") val metalCodeSnake: Int? = null,
    val alipayHolder: String? = null,
    @SerialName("alipay_holder") val alipayHolderSnake: String? = null,
    val alipayAccount: String? = null,
    @SerialName("alipay_account") val alipayAccountSnake: String? = null,
    val bankHolder: String? = null,
    @SerialName("bank_holder") val bankHolderSnake: String? = null,
    val bankCardNo: String? = null,
    @SerialName("bank_card_no") val bankCardNoSnake: String? = null,
    val bankName: String? = null,
    @SerialName("bank_name") val bankNameSnake: String? = null,
)
