/*
 * Gives every hot article a null content type, but reads items at the index first, so a bad index
 * still throws.
 */
package com.garderex.userapp.feature.article

import com.garderex.userapp.domain.model.Article

/**
 * 热门文章的 contentType：访问对应下标后总是返回 null。
 */
class HotItemNullType(
    private val items: List<Article>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
