/*
 * Holds one merchant application as an immutable data class whose defaults let an empty instance
 * exist before any field is filled.
 */
package com.garderex.userapp.domain.model

/**
 * id stays null and hasRecord false until they are set, and merchantStatus defaults to -100 while
 * merchantType defaults to 0.
 */
data class MerchantRecord(
    val id: Long? = null,
    val merchantType: Int = 0,
    val merchantPhone: String = "",
    val cardId: String = "",
    val idCardFront: String = "",            // 身份证正面URL
    val idCardBack: String = "",             // 身份证反面URL
    val bankCardNumber: String = "",
    val bankCardBank: String = "",
    val bankCode: String = "",
    val merchantRemark: String = "",
    val merchantLicenseCode: String = "",    // 营业执照号
    val merchantLicenseImg: String = "",     // 营业执照图片URL
    val categoryIds: Set<Long> = emptySet(),
    val merchantName: String = "",
    val merchantStatus: Int = -100,          // 商户状态，默认 -100
    val approveMsg: String = "",
    val hasRecord: Boolean = false
)
