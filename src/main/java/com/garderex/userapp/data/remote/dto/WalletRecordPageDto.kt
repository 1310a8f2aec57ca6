/*
 * Deserializes one wallet-record page; absent fields give an empty first page.
 */
package com.garderex.userapp.data.remote.dto

import kotlinx.serialization.Serializable

/**
 * 钱包记录通用分页包装：
 *   { list: [...], page: 1, totalPage: 3 }
 * 结构体不跟业务类型耦合（用 [T] 占位）。
 */
@Serializable
data class WalletRecordPageDto<T>(
    val list: List<T> = emptyList(),
    val page: Int = 1,
    val totalPage: Int = 0,
) {
    /**
     * Page 1 of 3 gives true; the defaults give false.
     */
    val hasMore: Boolean get() = page < totalPage
}
