package com.garderex.userapp.data.remote.api

import kotlinx.serialization.Serializable

/**
 * Update abacus request data class
 */
@Serializable
data class AbacusUpdateRequest(
    val id: Long,  // 算盘id
    val sellPrice: String,  // 出售价格
    val status: Int  // 算盘状态
)
