/*
 * Holds what the review list shows for one product: the loaded reviews, paging counts, and
 * separate loading and error flags for first load, refresh and loading more.
 */
package com.garderex.userapp.feature.review

import com.garderex.userapp.core.mvi.UiState
import com.garderex.userapp.domain.model.ProductReview

data class ProductReviewListState(
    val productId: Long,
    val filter: ReviewFilter = ReviewFilter.ALL,
    val reviews: List<ProductReview> = emptyList(),
    val page: Int = 0,
    val total: Int = 0,
    val allTotal: Int = 0,
    val hasMore: Boolean = false,
    val loading: Boolean = false,
    val refreshing: Boolean = false,
    val loadingMore: Boolean = false,
    val error: String? = null,
    val appendError: String? = null,
) : UiState
