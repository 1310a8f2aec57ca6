/*
 * Maps a feed index to its grid content type, which is the same for every article.
 */
package com.garderex.userapp.feature.article

import com.garderex.userapp.domain.model.Article

private class ArticleFeedPageContentType(
    private val items: List<Article>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        val article: Article = items[index]
        return "article_card"
    }
}
