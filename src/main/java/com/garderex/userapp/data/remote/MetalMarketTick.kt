/*
 * Holds one metal's backend quote as yuan strings and decides whether it can still be used.
 * isUsable requires the quote to be available, unexpired by isExpired against the same clock
 * value, and priced with a positive finalBuyYuan.
 */
package com.garderex.userapp.data.remote

import com.garderex.userapp.core.platform.parseAbsoluteIsoTimeMillis
import com.garderex.userapp.core.util.currentTimeMillis
import com.garderex.userapp.domain.model.MetalType

/** 后端行情数据（金额以元展示） */
data class MetalMarketTick(
    val metal: MetalType,
    val buyYuan: String,
    val sellYuan: String,
    val highYuan: String?,
    val lowYuan: String?,
    val finalBuyYuan: String? = null,
    val finalRecycleYuan: String? = null,
    val publicFinalBuyYuan: String? = null,
    val publicFinalRecycleYuan: String? = null,
    val publicFinalHighYuan: String? = null,
    val publicFinalLowYuan: String? = null,
    val userRecycleAdjustYuan: String? = null,
    val quoteId: String = "",
    val expiresAt: String = "",
    val available: Boolean = true,
    val unavailableReason: String = "",
    val displayFromCache: Boolean = false,
    val updatedAtMs: Long = 0L,
    val historyPricingScope: String = "",
) {
    /**
     * A quote counts as V2 when it has a non-blank quoteId or either final price.
     */
    val isV2: Boolean get() = quoteId.isNotBlank() || finalBuyYuan != null || finalRecycleYuan != null

    fun isUsable(nowMs: Long = currentTimeMillis()): Boolean {
        if (!available || isExpired(nowMs)) return false
        // A missing or unparsable finalBuyYuan becomes 0.0, so "abc" or null makes the quote
        // unusable.
        val sell = finalBuyYuan?.toDoubleOrNull() ?: 0.0
        return sell > 0.0
    }

    fun isExpired(nowMs: Long = currentTimeMillis()): Boolean {
        // A blank expiresAt means the quote never expires.
        if (expiresAt.isBlank()) return false
        val expiresAtMs = parseAbsoluteIsoTimeMillis(expiresAt)
        // An unparsable expiresAt counts as expired, and an expiry exactly equal to nowMs is
        // already expired.
        return expiresAtMs?.let { it <= nowMs } ?: true
    }
}
