/*
 * Binds one review to a user-click callback, so the card gets a no-argument action and never needs
 * to know the review.
 */
package com.garderex.userapp.feature.review

import com.garderex.userapp.domain.model.ProductReview

internal class ReviewUserClickAction(
    private val review: ProductReview,
    private val onUserClick: (Long) -> Unit,
) : () -> Unit {
    override fun invoke() {
        // Only reviews with a known author open the user page
        if (review.userId > 0L) {
            onUserClick(review.userId)
        }
    }
}
