/*
 * Maps an index to the staggered-grid span of the hot article at that position by passing the
 * article to the supplied span function.
 */
package com.garderex.userapp.feature.article

import androidx.compose.foundation.lazy.staggeredgrid.StaggeredGridItemSpan
import com.garderex.userapp.domain.model.Article

/**
 * 按下标取出热门文章并交给 span 函数。
 */
class HotItemSpan(
    private val span: (Article) -> StaggeredGridItemSpan,
    private val items: List<Article>
) : (Int) -> StaggeredGridItemSpan {
    override fun invoke(index: Int): StaggeredGridItemSpan =
        span(items[index])
}
