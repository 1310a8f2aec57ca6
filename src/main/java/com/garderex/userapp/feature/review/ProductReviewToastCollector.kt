/*
 * Collects review-list effects and copies each ShowToast message into a shared nullable state,
 * which is where the screen reads toast text.
 */
package com.garderex.userapp.feature.review

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

internal class ProductReviewToastCollector(
    private val toast: MutableState<String?>,
) : FlowCollector<ProductReviewListEffect> {
    override suspend fun emit(value: ProductReviewListEffect) {
        when (value) {
            is ProductReviewListEffect.ShowToast -> toast.value = value.message
        }
    }
}
