/*
 * Checks the review text, then sends one product review through the order repository with the
 * scores, trimmed text, images and anonymity flag read from Compose state. It either calls
 * onSubmitted or writes a message into toast. The submitting flag brackets only the request.
 */
package com.garderex.userapp.feature.review

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.domain.repository.OrderRepository
import kotlin.coroutines.cancellation.CancellationException

/** 校验评价内容后提交商品评价，提交期间置 submitting，失败时写入 toast。 */
internal suspend fun publishReviewSubmit(
    orderRepository: OrderRepository,
    orderNo: String,
    productId: Long,
    sku: String,
    onSubmitted: () -> Unit,
    content: MutableState<String>,
    toast: MutableState<String>,
    submitting: MutableState<Boolean>,
    productScore: MutableIntState,
    serviceScore: MutableIntState,
    logisticsScore: MutableIntState,
    anonymous: MutableState<Boolean>,
    images: MutableState<List<String>>
) {
    // Whitespace-only text such as "  " also stops here, before submitting is set, so no request
    // is made.
    if (content.value.isBlank()) {
        toast.value = "请填写评价内容"
        return
    }
    submitting.value = true
    try {
        when (
            val r = orderRepository.submitProductReview(
                orderNo = orderNo,
                productId = productId,
                unique = "",
                productScore = productScore.intValue,
                serviceScore = serviceScore.intValue,
                comment = content.value.trim(),
                images = images.value,
                sku = sku,
                logisticsScore = logisticsScore.intValue,
                anonymous = anonymous.value
            )
        ) {
            is ApiResult.Success -> onSubmitted()
            is ApiResult.Error -> toast.value = r.message ?: "评价提交失败，请重试"
            else -> toast.value = "评价提交失败，请重试"
        }
    } catch (e: CancellationException) {
        throw e
    } catch (_: Exception) {
        // Every other thrown Exception is turned into the generic message rather than
        // propagating.
        toast.value = "评价提交失败，请重试"
    } finally {
        // This runs on every path after submitting was set, so the flag is cleared on success,
        // error or exception.
        submitting.value = false
    }
}
