/*
 * Maps an index to the key of the hot article at that position, using the supplied key function.
 */
package com.garderex.userapp.feature.article

import com.garderex.userapp.domain.model.Article

/**
 * 按下标取出热门文章并交给 key 函数。
 */
class HotItemKey(
    private val key: (Article) -> Any?,
    private val items: List<Article>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? =
        key(items[index])
}
