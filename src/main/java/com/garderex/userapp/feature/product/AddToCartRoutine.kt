/*
 * Sends one add-to-cart request for the product and reports the outcome through Compose state. run
 * reads the current quantity and passes the live room and session ids when there is a live source.
 * It then clears creatingOrder and sets a toast for success, server error or network failure.
 */
package com.garderex.userapp.feature.product

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.core.util.toSafeUserMessage
import com.garderex.userapp.domain.model.CheckoutLiveSource
import com.garderex.userapp.domain.model.Product
import com.garderex.userapp.domain.repository.CartRepository

/**
 * Add-to-cart flow launched from the product detail screen.
 */
internal class AddToCartRoutine(
    private val cartRepository: CartRepository,
    private val product: Product,
    private val attrId: Long,
    private val liveSource: CheckoutLiveSource?,
    private val quantity: MutableIntState,
    private val creatingOrder: MutableState<Boolean>,
    private val toast: MutableState<String?>
) {
    suspend fun run() {
        // Quantity is read once here, so later changes during the request don't affect it. Room
        // and session ids are null when liveSource is null.
        val result = cartRepository.addItem(
            product.id,
            quantity.intValue,
            attrId,
            liveSource?.roomId,
            liveSource?.sessionId
        )
        // Cleared before the result is checked, so every ApiResult branch leaves the flag off.
        creatingOrder.value = false
        when (result) {
            is ApiResult.Success -> toast.value = "添加购物车成功"
            is ApiResult.Error -> toast.value = result.message.toSafeUserMessage()
            is ApiResult.NetworkError -> {
                // The cause or its message may be null, so a fallback text is passed to
                // toSafeUserMessage.
                toast.value = result.cause?.message.toSafeUserMessage("网络异常，请稍后重试")
            }
            else -> toast.value = "网络异常，请稍后重试"
        }
    }

}
