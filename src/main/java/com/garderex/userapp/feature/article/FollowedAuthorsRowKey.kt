/*
 * Returns the key that the given function makes for the article at an index.
 */
package com.garderex.userapp.feature.article

import com.garderex.userapp.domain.model.Article

internal class FollowedAuthorsRowKey(
    private val key: (Article) -> Any,
    private val items: List<Article>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
