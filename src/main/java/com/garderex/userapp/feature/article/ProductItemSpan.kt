/*
 * Maps a grid span scope and an index to a span by passing the scope unchanged, together with the
 * product at that index, to the supplied span function.
 */
package com.garderex.userapp.feature.article

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import com.garderex.userapp.domain.model.Product

/**
 * 按下标取出商品并交给 span 函数。
 */
class ProductItemSpan(
    private val span: (LazyGridItemSpanScope, Product) -> GridItemSpan,
    private val items: List<Product>
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan =
        span(scope, items[index])
}
