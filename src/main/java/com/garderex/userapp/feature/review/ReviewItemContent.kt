/*
 * Renders one row of a lazy review list: the review card followed by a full-width divider. Both
 * card actions are wrapped in remember, keyed on the review and on their callback or preview
 * state. Recomposition then reuses the same action objects until one of those inputs changes.
 */
package com.garderex.userapp.feature.review

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.garderex.userapp.core.ui.theme.AppBorders
import com.garderex.userapp.domain.model.ProductReview

@Composable
internal fun LazyItemScope.ReviewItemContent(
    index: Int,
    items: List<ProductReview>,
    onUserClick: (Long) -> Unit,
    preview: MutableState<Pair<List<String>, Int>?>,
) {
    val review = items[index]
    val reviewUserClick = remember(
        review,
        onUserClick,
    ) {
        ReviewUserClickAction(review, onUserClick)
    }
    val reviewImagePreview = remember(preview, review) {
        ImagePreviewAction(review, preview)
    }
    ReviewCard(
        review,
        onUserClick = reviewUserClick,
        onImagePreview = reviewImagePreview,
    )
    // The divider is drawn after the card, so every row ends with a separator as tall as the
    // theme's divider border width.
    Box(Modifier.fillMaxWidth().height(AppBorders.divider).background(ReviewDivider))
}
