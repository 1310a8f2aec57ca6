/*
 * Tells the staggered grid how wide the item at an index spans, by passing that article to the
 * span function.
 */
package com.garderex.userapp.feature.article

import androidx.compose.foundation.lazy.staggeredgrid.StaggeredGridItemSpan

import com.garderex.userapp.domain.model.Article

private class ArticleFeedPageSpan(
    private val span: (Article) -> StaggeredGridItemSpan,
    private val items: List<Article>,
) : (Int) -> StaggeredGridItemSpan {
    override fun invoke(index: Int): StaggeredGridItemSpan {
        return span(items[index])
    }
}
