/*
 * Maps a grid index to whatever content type, possibly null, the function gives the article there.
 */
package com.garderex.userapp.feature.mine

import com.garderex.userapp.domain.model.Article

private class ItemContentTypeAt(
    private val contentType: (Article) -> Any?,
    private val items: List<Article>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
