/*
 * Returns the content type the given function assigns to the article at an index, which may be
 * null.
 */
package com.garderex.userapp.feature.article

import com.garderex.userapp.domain.model.Article

internal class FollowedAuthorsRowContentType(
    private val contentType: (Article) -> Any?,
    private val items: List<Article>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
