/*
 * Exposes the cart as a Flow of items, plus suspend calls that sync or change it, each returning
 * the resulting item list wrapped in ApiResult.
 */
package com.garderex.userapp.domain.repository

import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.domain.model.CartItem
import kotlinx.coroutines.flow.Flow

interface CartRepository {
    fun observeCart(): Flow<List<CartItem>>
    suspend fun sync(): ApiResult<List<CartItem>>
    suspend fun addItem(productId: Long, quantity: Int, productAttrUnique: Long? = null, liveRoomId: Long? = null, liveSessionId: Long? = null): ApiResult<List<CartItem>>
    /**
     * Existing lines are addressed by a sku string, while adding takes a numeric product id.
     */
    suspend fun updateQuantity(sku: String, quantity: Int): ApiResult<List<CartItem>>
    suspend fun removeItem(sku: String): ApiResult<List<CartItem>>
}
