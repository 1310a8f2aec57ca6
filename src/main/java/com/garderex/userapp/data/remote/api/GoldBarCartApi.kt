/*
 * Declares suspending cart operations. Only getList returns data, so the cart's state after add,
 * update, delete or clear is seen only through a later getList call.
 */
package com.garderex.userapp.data.remote.api

import com.garderex.userapp.data.remote.dto.GoldBarCartItemDto

interface GoldBarCartApi {
    suspend fun getList(): List<GoldBarCartItemDto>
    suspend fun add(productId: Long, quantity: Int, deliveryType: Int)
    /**
     * Identifies the entry by its cart id, unlike add, which takes a product id.
     */
    suspend fun update(id: Long, quantity: Int, deliveryType: Int)
    suspend fun delete(id: Long)
    suspend fun clear()
}
