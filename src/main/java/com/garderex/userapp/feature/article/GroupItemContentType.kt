/*
 * Maps an index to the content type of the group at that position in items, as computed by the
 * supplied function.
 */
package com.garderex.userapp.feature.article

/**
 * 按下标取出分组并交给 contentType 函数。
 */
class GroupItemContentType(
    private val contentType: (ArticleSearchGroup) -> Any?,
    private val items: List<ArticleSearchGroup>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? =
        contentType(items[index])
}
