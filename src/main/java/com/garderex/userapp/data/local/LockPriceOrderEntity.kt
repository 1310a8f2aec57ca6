package com.garderex.userapp.data.local

/**
 * 锁价单本地缓存实体。
 *
 * **金额字段单位：分**、**重量字段单位：centigram**；
 * 与 Domain `Money` / `Weight` 的转换由 [LockPriceDao] 在边界完成。
 *
 * `softDeleted` 非 0 表示已软删。
 */
data class LockPriceOrderEntity(
    val id: Long,
    val orderNo: String,
    val metalCode: Long,
    val lockedPriceFen: Long,
    val weightCentigram: Long,
    val status: String,
    val createdAtMs: Long,
    val expiryAtMs: Long,
    val softDeleted: Long,
)
