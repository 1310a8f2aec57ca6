/*
 * Describes a gold bar product detail payload with Alipay and bank payout fields, each decodable
 * from either a camelCase or a snake_case JSON key.
 */
package com.garderex.userapp.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so a response that omits a field or uses only one spelling still
 * decodes; an absent key leaves its property at 0, 1 or null.
 */
@Serializable
data class GoldBarProductDetailDto(
    val id: Long = 0,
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
