package com.garderex.userapp.domain.repository

import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.domain.model.GoldBarCartItem

/**
 * 购物车仓库接口（领域层）。
 */
interface GoldBarCartRepository {

    /** 购物车列表 */
    suspend fun getList(): ApiResult<List<GoldBarCartItem>>

    /** 添加商品到购物车 */
    suspend fun add(productId: Long, quantity: Int, deliveryType: Int): ApiResult<Unit>

    /** 更新购物车商品数量或配送方式 */
    suspend fun update(id: Long, quantity: Int, deliveryType: Int): ApiResult<Unit>

    /** 删除购物车商品 */
    suspend fun delete(id: Long): ApiResult<Unit>

    /** 清空购物车 */
    suspend fun clear(): ApiResult<Unit>
}
