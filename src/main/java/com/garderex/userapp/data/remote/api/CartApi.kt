/*
 * Declares the suspend cart calls: paged listing filtered by validity, adding a product with
 * optional attribute and live ids, changing a quantity, batch deletion by ids, and a cart count.
 */
package com.garderex.userapp.data.remote.api

import com.garderex.userapp.core.network.ApiBusinessException
import com.garderex.userapp.core.network.SessionExpiredException
import com.garderex.userapp.data.remote.dto.CartListDataDto
import kotlin.jvm.Throws

interface CartApi {
    suspend fun getCartList(isValid: Boolean, page: Int = 1, limit: Int = 50): CartListDataDto
    suspend fun addToCart(productId: Long, quantity: Int, productAttrUnique: Long? = null, liveRoomId: Long? = null, liveSessionId: Long? = null)
    suspend fun changeCartNum(cartId: Long, number: Int)
    suspend fun deleteCartItems(ids: List<Long>)
    /**
     * Only the count call declares these exceptions for Java callers.
     */
    @Throws(ApiBusinessException::class, SessionExpiredException::class)
    suspend fun getCartCount(numType: Boolean, type: Int): Int
}
