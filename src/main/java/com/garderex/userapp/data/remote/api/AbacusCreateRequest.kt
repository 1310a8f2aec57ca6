package com.garderex.userapp.data.remote.api

import kotlinx.serialization.Serializable

/**
 * Create abacus request data class
 */
@Serializable
data class AbacusCreateRequest(
    val status: Int? = null,  // 算盘状态
    val purchasePrice: String? = null,  // 进货价格
    val weight: String? = null  // 重量
)
