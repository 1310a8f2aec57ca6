/*
 * Sends the confirmed add-to-cart or buy-now request for a product, then applies the result to the
 * view model only if the request is still current. On success it invalidates the product commerce
 * data, then either shows a success message or emits a navigation effect to the order confirmation
 * screen. On failure it clears the confirmation flag and shows an error message. VIEW does
 * nothing.
 */
package com.garderex.userapp.feature.live

import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.domain.model.LiveGoods
import com.garderex.userapp.domain.model.Product
import com.garderex.userapp.domain.repository.LiveProductCommerceRepository

// sendEffect is private to the view model, so the caller hands it in.
internal suspend fun confirmProductAction(
    action: LiveProductAction,
    commerceRepository: LiveProductCommerceRepository,
    product: Product,
    attrValueId: Long,
    quantity: Int,
    roomId: Long,
    sessionId: Long,
    model: LiveRoomViewModel,
    requestRevision: Long,
    transitionId: Long,
    goods: LiveGoods,
    sendEffect: (LiveRoomEffect) -> Unit,
) {
    when (action) {
        LiveProductAction.ADD_CART -> {
            val result = commerceRepository.addToCart(product.id, attrValueId, quantity, roomId, sessionId)
            // The check runs after the network call returns, so a result that arrives after the
            // room, session, goods or revision has changed is dropped without touching state.
            if (!model.isCurrentProductCommerceRequest(requestRevision, transitionId, roomId, sessionId, goods)) return

            if (result is ApiResult.Success) {
                model.invalidateProductCommerce()
                model.updateState {
                    it.copy(
                        errorMessage = "添加购物车成功",
                    )
                }
            } else {
                // On failure it clears isConfirmation and takes its message from
                // productCommerceError, with the given literal as the fallback.
                model.updateState {
                    it.copy(
                        productCommerce = it.productCommerce.copy(isSubmitting = false),
                        errorMessage = with(model) { result.productCommerceError("加入购物车失败") },
                    )
                }
            }
        }

        LiveProductAction.BUY_NOW -> {
            val result = commerceRepository.createBuyNowPreOrder(product.id, attrValueId, quantity, roomId, sessionId)
            if (!model.isCurrentProductCommerceRequest(requestRevision, transitionId, roomId, sessionId, goods)) return

            if (result is ApiResult.Success) {
                val preOrderId = result.data
                // A successful call that returns a null or blank preorder id is still treated as a
                // failure, because navigation needs an id.
                if (!preOrderId.isNullOrBlank()) {
                    model.invalidateProductCommerce()
                    sendEffect(LiveRoomEffect.NavigateToOrderConfirm(preOrderNo = preOrderId, liveRoomId = roomId, liveSessionId = sessionId))
                } else {
                    model.updateState {
                        it.copy(
                            productCommerce = it.productCommerce.copy(isSubmitting = false),
                            errorMessage = "下单失败",
                        )
                    }
                }
            } else {
                model.updateState {
                    it.copy(
                        productCommerce = it.productCommerce.copy(isSubmitting = false),
                        errorMessage = with(model) { result.productCommerceError("下单失败") },
                    )
                }
            }
        }

        // VIEW makes no request and changes no state.
        LiveProductAction.VIEW -> Unit
    }
}
