/*
 * Holds one wallet activity row for display, identified by key and grouped by tab. Amounts,
 * weights, prices and times are preformatted strings, and absent fields default to blank or empty.
 */
package com.garderex.userapp.domain.model

data class WalletActivityRecord(
    val key: String,
    val tab: WalletRecordTab,
    val title: String,
    val orderNo: String = "",
    val status: Int = 0,
    val statusMessage: String = "",
    val failMessage: String = "",
    val amount: String = "",
    val weight: String = "",
    val metalTypeName: String = "",
    val realTimePrice: String = "",
    val createTime: String = "",
    val remark: String = "",
    val transferImages: List<String> = emptyList(),
    val isRequestedRechargeAmount: Boolean = false
)
