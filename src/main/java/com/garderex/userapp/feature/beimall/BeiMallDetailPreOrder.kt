/*
 * Sends a buy-now pre-order for one product as a bei-mall order, then reports the outcome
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

internal suspend fun submitDetailPreOrder(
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
            preOrderType = "buyNow",
            details = listOf(
                PreOrderDetailDto(
                    attrValueId = item.attrValueId,
                    productId = item.id,
                    productNum = orderQuantity,
                ),
            ),
            mallType = BeiMallViewModel.BEI_MALL_TYPE,
        )
        // Reset for every returned result, before any callback or toast runs.
        creating.value = false
        when (result) {
            is ApiResult.Success -> onSubmitOrder(result.data)
            is ApiResult.Error -> toast.value = result.message.toSafeUserMessage()
            else -> toast.value = "预下单失败，请稍后重试"
        }
    }
