/*
 * Maps a grid index to an item key by applying the key function to the article at that index.
 */
package com.garderex.userapp.feature.mine

import com.garderex.userapp.domain.model.Article

private class ItemKeyAt(
    private val key: (Article) -> Any,
    private val items: List<Article>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
