/*
 * Turns an (index, goods) key function into an index-only key lookup over the given list.
 */
package com.garderex.userapp.feature.live

import com.garderex.userapp.domain.model.LiveGoods

private class GoodsPanelItemKey(
    private val key: (Int, LiveGoods) -> Any,
    private val items: List<LiveGoods>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
