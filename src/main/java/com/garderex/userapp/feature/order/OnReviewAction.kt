/*
 * A no-argument callback that hands the whole order object to onReview.
 */
package com.garderex.userapp.feature.order

import com.garderex.userapp.domain.model.Order

private class OnReviewAction(
    private val onReview: (Order) -> Unit,
    private val order: Order,
) : () -> Unit {
    override fun invoke() {
        onReview(order)
    }
}
