/*
 * Sends a buy-now pre-order for one product with points use switched on, then reports the outcome
 * through callbacks and shared state. On success the returned string goes to onSubmitOrder. On
 * error the sanitized message becomes the toast, and any other result shows a fixed failure toast.
 */
package com.garderex.userapp.feature.beimall

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.core.util.toSafeUserMessage
import com.garderex.userapp.data.remote.dto.PreOrderDetailDto
import com.garderex.userapp.domain.model.BeiMallProduct
import com.garderex.userapp.domain.repository.OrderRepository

private suspend fun submitDetailPreOrder(
    item: BeiMallProduct,
    orderRepository: OrderRepository,
    onSubmitOrder: (String) -> Unit,
    quantity: MutableIntState,
    creating: MutableState<Boolean>,
    toast: MutableState<String?>,
) {
        // Read once before the request, so the submitted count stays fixed while the call
        // suspends.
        val orderQuantity = quantity.intValue
        val result = orderRepository.createPreOrder(
            orderType = "buyNow",
            items = listOf(
                PreOrderDetailDto(
                    skuId = item.attrValueId,
                    productId = item.id,
                    quantity = orderQuantity,
                ),
            ),
            usePoints = 1,
        )
        // Reset for every returned result, before any callback or toast runs.
        creating.value = false
        when (result) {
            is ApiResult.Success -> onSubmitOrder(result.data)
            is ApiResult.Error -> toast.value = result.message.toSafeUserMessage()
            else -> toast.value = "预下单失败，请稍后重试"
        }
    }
