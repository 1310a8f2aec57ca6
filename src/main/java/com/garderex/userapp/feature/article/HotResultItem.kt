/*
 * Draws the hot article at an index as a card in a staggered grid, and the card's click sends
 * ArticleClicked with that article's id.
 */
package com.garderex.userapp.feature.article

import androidx.compose.foundation.lazy.staggeredgrid.LazyStaggeredGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.garderex.userapp.domain.model.Article

/**
 * 热门文章列表项：显示文章卡片，点击时发送 ArticleClicked 事件。
 */
class HotResultItem(
    private val items: List<Article>,
    private val send: (ArticleSearchEvent) -> Unit
) {
    @Composable
    operator fun LazyStaggeredGridItemScope.invoke(index: Int) {
        val article = items[index]
        // The click lambda is remembered keyed on send and article, so it is rebuilt only when
        // either changes.
        SearchArticleCard(
            article = article,
            onClick = remember(send, article) { ({ send(ArticleSearchEvent.ArticleClicked(article.id)) }) }
        )
    }

}
