/*
 * Holds one merchant record as a flat set of nullable fields that kotlinx.serialization maps to
 * and from JSON.
 */
package com.garderex.userapp.data.remote.dto

import kotlinx.serialization.Serializable

/**
 * Every property defaults to null, so decoding succeeds when any key is absent and leaves that
 * field null.
 */
@Serializable
data class MerchantRecordDto(
    val id: Long? = null,
    val merchantType: Int? = null,
    val merchantPhone: String? = null,
    val cardId: String? = null,
    val idCardFront: String? = null,
    val idCardBack: String? = null,
    val bankCardNumber: String? = null,
    val bankCardBank: String? = null,
    val bankCode: String? = null,
    val merchantRemark: String? = null,
    val merchantLicenseCode: String? = null,
    val merchantLicenseImg: String? = null,
    val categoryIds: String? = null,
    val merchantName: String? = null,
    val merchantStatus: Int? = null,
    val approveMsg: String? = null,
)
