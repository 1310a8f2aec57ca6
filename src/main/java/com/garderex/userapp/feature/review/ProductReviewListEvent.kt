/*
 * User actions on the product review list: pick a filter, refresh, load the next page, or retry
 * after a failure.
 */
package com.garderex.userapp.feature.review

import com.garderex.userapp.core.mvi.UiEvent

sealed interface ProductReviewListEvent : UiEvent {
    data class SelectFilter(val filter: ReviewFilter) : ProductReviewListEvent
    data object Refresh : ProductReviewListEvent
    data object LoadMore : ProductReviewListEvent
    data object Retry : ProductReviewListEvent
}
