package com.garderex.userapp.data.remote.api

import com.garderex.userapp.data.remote.dto.AbacusListDataDto
import com.garderex.userapp.data.remote.dto.AbacusPriceDto

/**
 * Abacus API interface
 */
interface AbacusApi {
    
    /**
     * 查询当前价格
     */
    suspend fun getCurrentPrice(): AbacusPriceDto
    
    /**
     * 创建算盘
     */
    suspend fun create(
        status: Int,  // 算盘状态
        purchasePrice: String,  // 进货价格
        weight: String  // 重量
    )
    
    /**
     * 分页查询算盘列表
     */
    suspend fun getList(
        page: Int,
        limit: Int,
        status: Boolean?,  // 状态（可选）
        userId: Long
    ): AbacusListDataDto
    
    /**
     * 更新算盘
     */
    suspend fun update(
        id: Long,  // 算盘id
        sellPrice: String,  // 出售价格
        status: Int  // 算盘状态
    )
    
    /**
     * 删除算盘
     */
    suspend fun delete(id: Long)
}
