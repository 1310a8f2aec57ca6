/*
 * Suspends while the lazy list animates until the comment header index is scrolled into view.
 */
package com.garderex.userapp.feature.article

import androidx.compose.foundation.lazy.LazyListState

private suspend fun scrollToCommentHeader(
    listState: LazyListState,
    commentHeaderIndex: Int
) {
    listState.animateScrollToItem(commentHeaderIndex)
}
