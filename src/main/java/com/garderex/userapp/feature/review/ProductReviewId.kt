/*
 * Maps a review to its Long id through a property reference.
 */
package com.garderex.userapp.feature.review

import com.garderex.userapp.domain.model.ProductReview

private val ProductReviewId: (ProductReview) -> Long = ProductReview::id
