package com.garderex.userapp.data.local

import kotlinx.serialization.Serializable

/**
 * 序列化容器：可待支付结算队列的整体快照。
 */
@Serializable
internal data class StoredPendingLiveMallPaymentQueue(
    val records: List<StoredPendingLiveMallPayment> = emptyList(),
)
