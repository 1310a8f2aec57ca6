/*
 * Loads a store product's detail for a live goods item and opens it as a detail or spec overlay.
 * The request is checked for staleness after the detail fetch and again after the optional balance
 * fetch, since either suspension can outlive a room switch or a newer request. Failures, including
 * a mismatched product id, go through showProductLoadFailure with the requested action.
 */
package com.garderex.userapp.feature.live

import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.data.remote.dto.defaultSelectKey
import com.garderex.userapp.domain.model.LiveGoods
import com.garderex.userapp.domain.repository.LiveProductCommerceRepository
import com.garderex.userapp.feature.materialtopup.loadMetalAccountBalance

internal suspend fun LiveRoomViewModel.openLiveProductDetail(
    commerceRepository: LiveProductCommerceRepository,
    currentGoods: LiveGoods,
    requestRevision: Long,
    transitionId: Long,
    roomId: Long,
    liveSessionId: Long,
    action: LiveProductAction
) {
    val result = commerceRepository.getProductDetail(currentGoods.storeProductId)
    // Drop the response if the room or the request changed while loading.
    if (!isCurrentProductCommerceRequest(
            requestRevision = requestRevision,
            transitionId = transitionId,
            roomId = roomId,
            liveSessionId = liveSessionId,
            goods = currentGoods
        )
    ) return
    when (result) {
        is ApiResult.Success -> {
            val product = result.data
            // A response for a different product id is treated as a failure and is not shown.
            if (product.id != currentGoods.storeProductId) {
                showProductLoadFailure(
                    action = action,
                    message = "商品信息异常"
                )
                return
            }
            // Uses the default select key, falls back to the first spec key, and ends up with an
            // empty key when the product has no specs.
            val selectedKey = defaultSelectKey(product.productValue)
                .ifBlank { product.productValue.keys.firstOrNull().orEmpty() }
            // The metal balance is fetched only for a non-VIEW action on a product whose pricing
            // is not fixed. Viewing, or fixed pricing, stores 0.0.
            val balance = if (action == LiveProductAction.VIEW || product.pricingMode.isFixed) {
                0.0
            } else {
                loadMetalAccountBalance(walletRepository, product.metalType)
            }
            if (!isCurrentProductCommerceRequest(
                    requestRevision = requestRevision,
                    transitionId = transitionId,
                    roomId = roomId,
                    liveSessionId = liveSessionId,
                    goods = currentGoods
                )
            ) return
            // Every open resets the quantity to 1 and clears any earlier error.
            updateState {
                it.copy(
                    productCommerce = it.productCommerce.copy(
                        mode = if (action == LiveProductAction.VIEW) {
                            LiveProductOverlayMode.DETAIL
                        } else {
                            LiveProductOverlayMode.SPEC
                        },
                        error = null,
                        product = product,
                        selectedAttrKey = selectedKey,
                        quantity = 1,
                        accountBalance = balance
                    )
                )
            }
        }

        else -> {
            // Any non-success result becomes a message through productCommerceError, with a
            // fallback text.
            showProductLoadFailure(
                action = action,
                message = result.productCommerceError("商品加载失败")
            )
        }
    }
}
