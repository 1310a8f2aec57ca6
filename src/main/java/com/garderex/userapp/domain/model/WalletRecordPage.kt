package com.garderex.userapp.domain.model

/**
 * 钱包流水一页。
 */
data class WalletRecordPage(
    val items: List<WalletActivityRecord>,
    val hasMore: Boolean
)
