/*
 * Gives every goods row a null content type. An out-of-range index still throws from the lookup.
 */
package com.garderex.userapp.feature.live

import com.garderex.userapp.domain.model.LiveGoods

private class GoodsPanelItemContentType(
    private val items: List<LiveGoods>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
