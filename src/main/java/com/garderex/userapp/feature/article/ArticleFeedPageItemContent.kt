/*
 * Draws the grid cell for one index as an article card and binds each card action to the matching
 * callback for that article. The scope receiver goes unused, so only the index chooses the
 * article.
 */
package com.garderex.userapp.feature.article

import androidx.compose.foundation.lazy.staggeredgrid.LazyStaggeredGridItemScope
import androidx.compose.runtime.Composable

import com.garderex.userapp.domain.model.Article

private class ArticleFeedPageItemContent(
    private val items: List<Article>,
    private val visualStyle: ArticleFeedVisualStyle,
    private val onUserClick: (Long) -> Unit,
    private val onVideoClick: (Long) -> Unit,
    private val onArticleClick: (Long) -> Unit,
    private val onArticleMore: (Article) -> Unit,
    private val onLikeClick: (Long) -> Unit,
) : @Composable LazyStaggeredGridItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyStaggeredGridItemScope,
        index: Int,
    ) {
        val article: Article = items[index]
        // A tap opens the video callback for video articles and the article callback otherwise,
        // both with the article id. The avatar tap passes the author's user id instead.
        ArticleCard(
            article = article,
            visualStyle = visualStyle,
            onUserClick = { onUserClick(article.userId) },
            onClick = {
                if (article.isVideo) onVideoClick(article.id) else onArticleClick(
                    article.id
                )
            },
            onMore = { onArticleMore(article) },
            onLikeClick = { onLikeClick(article.id) },
        )
    }
}
