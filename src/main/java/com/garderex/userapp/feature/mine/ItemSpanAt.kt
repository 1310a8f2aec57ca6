/*
 * Adapts a per-article span function to the index-based span callback a lazy grid expects.
 */
package com.garderex.userapp.feature.mine

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

import com.garderex.userapp.domain.model.Article

private class ItemSpanAt(
    private val span: LazyGridItemSpanScope.(Article) -> GridItemSpan,
    private val items: List<Article>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    /**
     * The span function is an extension on the scope, so the grid's scope is passed as its
     * receiver.
     */
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan =
        scope.span(items[index])
}
