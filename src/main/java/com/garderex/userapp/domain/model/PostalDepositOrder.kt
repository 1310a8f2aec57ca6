/*
 * Holds one postal deposit order with its gold materials, balances and inspection media, and
 * rejects at construction any postage string that does not parse as a decimal.
 */
package com.garderex.userapp.domain.model

import com.ionspin.kotlin.bignum.decimal.BigDecimal

/**
 * 邮政存库订单
 */
data class PostalDepositOrder(
    val id: Long,
    val orderNo: String,
    val status: Int,
    val imageUrls: List<String>,
    val goldMaterials: List<MetalWeightEntry>,
    val createTime: String,
    val postage: String,
    val goldBalances: List<GoldBalanceDetail> = emptyList(),
    val inspectionImages: List<String> = emptyList(),
    val inspectionVideos: List<String> = emptyList(),
    val inspectorNickname: String = "",
    val inspectionTime: String = ""
) {
    init {
        // Parsed once so that a malformed postage fails at construction
        BigDecimal.parseString(postage)
    }

    /**
     * Parses postage again on every read; the same parse ran in init, so it cannot fail here.
     */
    val hasPostage: Boolean
        get() = BigDecimal.parseString(postage) != BigDecimal.ZERO
}
