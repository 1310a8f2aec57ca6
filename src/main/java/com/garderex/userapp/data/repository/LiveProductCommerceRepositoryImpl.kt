/*
 * Routes live-stream product actions to the general product, cart and order repositories. Both
 * write calls first run the shared validate check, which returns an error for non-positive ids or
 * quantity before any repository is touched. Only a null result from validate lets the call go on.
 * Cart results are reduced to Unit, while the buy-now path hands its result straight back from the
 * order repository.
 */
package com.garderex.userapp.data.repository

import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.data.remote.dto.PreOrderDetailDto
import com.garderex.userapp.domain.model.Product
import com.garderex.userapp.domain.repository.CartRepository
import com.garderex.userapp.domain.repository.LiveProductCommerceRepository
import com.garderex.userapp.domain.repository.OrderRepository
import com.garderex.userapp.domain.repository.ProductRepository

class LiveProductCommerceRepositoryImpl(
    private val productRepository: ProductRepository,
    private val cartRepository: CartRepository,
    private val orderRepository: OrderRepository,
) : LiveProductCommerceRepository {

    override suspend fun getProductDetail(storeProductId: Long): ApiResult<Product> {
        // Rejects a zero or negative id locally with a 400 error, without calling the repository.
        if (storeProductId <= 0) return ApiResult.Error(400, "商品信息异常")
        return productRepository.getProductDetail(storeProductId, "normal")
    }

    override suspend fun addToCart(
        storeProductId: Long,
        attrValueId: Long,
        quantity: Int,
        liveRoomId: Long,
        liveSessionId: Long,
    ): ApiResult<Unit> {
        validate(storeProductId, attrValueId, quantity, liveRoomId, liveSessionId)?.let { return it }

        val result = cartRepository.addItem(
            storeProductId,
            quantity,
            attrValueId,
            liveRoomId,
            liveSessionId,
        )
        // Drops the cart payload. Error and NetworkError pass through unchanged, and any other
        // result becomes a 500 error.
        return when (result) {
            is ApiResult.Success -> ApiResult.Success(Unit)
            is ApiResult.Error -> result
            is ApiResult.NetworkError -> result
            else -> ApiResult.Error(500, "加入购物车失败")
        }
    }

    override suspend fun createBuyNowPreOrder(
        storeProductId: Long,
        attrValueId: Long,
        quantity: Int,
        liveRoomId: Long,
        liveSessionId: Long,
    ): ApiResult<String> {
        validate(storeProductId, attrValueId, quantity, liveRoomId, liveSessionId)?.let { return it }

        // Builds a one-line "buyNow" pre-order from the chosen attribute value, product and
        // quantity.
        return orderRepository.createLivePreOrder(
            "buyNow",
            listOf(PreOrderDetailDto(attrValueId, storeProductId, quantity)),
            0,
            liveRoomId,
            liveSessionId,
        )
    }

    private fun validate(
        storeProductId: Long,
        attrValueId: Long,
        quantity: Int,
        liveRoomId: Long,
        liveSessionId: Long,
    ): ApiResult.Error? {
        // The checks run in order, so a bad product id together with a zero quantity yields only
        // the product error.
        if (storeProductId <= 0 || attrValueId <= 0) return ApiResult.Error(400, "商品信息异常")
        if (quantity <= 0) return ApiResult.Error(400, "购买数量异常")
        if (liveRoomId <= 0 || liveSessionId <= 0) {
            return ApiResult.Error(400, "直播场次正在同步，请稍后再试")
        }
        return null
    }
}
