/*
 * Gives the grid an item key by applying the key function to the article at that index.
 */
package com.garderex.userapp.feature.article

import com.garderex.userapp.domain.model.Article

private class ArticleFeedPageItemKey(
    private val key: (Article) -> Any,
    private val items: List<Article>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
