/*
 * One-off product review list outcome: a toast message.
 */
package com.garderex.userapp.feature.review

import com.garderex.userapp.core.mvi.UiEffect

sealed interface ProductReviewListEffect : UiEffect {
    data class ShowToast(val message: String) : ProductReviewListEffect
}
