/*
 * Maps an index to the key of the group at that position in items; an out-of-range index throws.
 */
package com.garderex.userapp.feature.article

/**
 * 按下标取出分组并交给 key 函数。
 */
class GroupItemKey(
    private val key: (ArticleSearchGroup) -> Any?,
    private val items: List<ArticleSearchGroup>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? =
        key(items[index])
}
