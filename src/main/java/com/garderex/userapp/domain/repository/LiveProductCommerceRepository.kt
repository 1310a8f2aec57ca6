/*
 * Supports buying from a live room: load a product detail, then add an attribute value and
 * quantity to the cart or create a buy-now pre-order. Both are tagged with the live room and
 * session, and the pre-order returns a String that may be null.
 */
package com.garderex.userapp.domain.repository

import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.domain.model.Product

interface LiveProductCommerceRepository {
    suspend fun getProductDetail(storeProductId: Long): ApiResult<Product>

    suspend fun addToCart(
        storeProductId: Long,
        attrValueId: Long,
        quantity: Int,
        liveRoomId: Long,
        liveSessionId: Long,
    ): ApiResult<Unit?>

    suspend fun createBuyNowPreOrder(
        storeProductId: Long,
        attrValueId: Long,
        quantity: Int,
        liveRoomId: Long,
        liveSessionId: Long,
    ): ApiResult<String?>
}
