/*
 * Renders a comment row for each index by looking the comment up in the list it was built with.
 */
package com.garderex.userapp.feature.article

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.garderex.userapp.domain.model.ArticleComment

private class VideoCommentItemContent(
    private val items: List<ArticleComment>
) {
    @Composable
    fun LazyItemScope.ItemContent(index: Int) {
        // The index must lie within items.
        val comment = items[index]
        VideoCommentRow(comment)
    }
}
