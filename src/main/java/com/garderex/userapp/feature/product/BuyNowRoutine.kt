/*
 * Creates a single-item pre-order for an immediate purchase and hands its result to the caller.
 * run builds one detail from the attribute id, product id and current quantity. It calls the live
 * pre-order when there is a live source and the plain one otherwise, both tagged "buyNow", then
 * clears creatingOrder. Success passes the returned string to onBuyNow, and failures only set the
 * toast.
 */
package com.garderex.userapp.feature.product

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.core.util.toSafeUserMessage
import com.garderex.userapp.data.remote.dto.PreOrderDetailDto
import com.garderex.userapp.domain.model.CheckoutLiveSource
import com.garderex.userapp.domain.model.Product
import com.garderex.userapp.domain.repository.OrderRepository

/**
 * Buy-now flow launched from the product detail screen.
 */
internal class BuyNowRoutine(
    private val attrId: Long,
    private val product: Product,
    private val liveSource: CheckoutLiveSource?,
    private val orderRepository: OrderRepository,
    private val onBuyNow: (String) -> Unit,
    private val quantity: MutableIntState,
    private val creatingOrder: MutableState<Boolean>,
    private val toast: MutableState<String?>
) {
    suspend fun run() {
        // Always exactly one entry, with the quantity taken from state at this moment.
        val details = listOf(
            PreOrderDetailDto(
                attrId,
                product.id,
                quantity.intValue
            )
        )
        // liveSource is a constructor val, so this null check smart-casts it for the roomId and
        // sessionId reads below.
        val result = if (liveSource != null) {
            orderRepository.createLivePreOrder(
                "buyNow",
                details,
                liveRoomId = liveSource.roomId,
                liveSessionId = liveSource.sessionId
            )
        } else {
            orderRepository.createPreOrder(
                "buyNow",
                details
            )
        }
        creatingOrder.value = false
        when (result) {
            is ApiResult.Success -> onBuyNow(result.data)
            is ApiResult.Error -> toast.value = result.message.toSafeUserMessage()
            is ApiResult.NetworkError -> {
                // The cause or its message may be null, so a fallback network text is supplied.
                toast.value = result.cause?.message.toSafeUserMessage("网络异常，请稍后重试")
            }
            else -> toast.value = "网络异常，请稍后重试"
        }
    }

}
