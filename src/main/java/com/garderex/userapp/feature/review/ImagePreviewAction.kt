/*
 * Turns a tapped image index into a preview request by storing the review's full image list paired
 * with that index.
 */
package com.garderex.userapp.feature.review

import androidx.compose.runtime.MutableState
import com.garderex.userapp.domain.model.ProductReview

internal class ImagePreviewAction(
    private val review: ProductReview,
    private val preview: MutableState<Pair<List<String>, Int>?>,
) : (Int) -> Unit {
    override fun invoke(index: Int) {
        preview.value = review.images to index
    }
}
