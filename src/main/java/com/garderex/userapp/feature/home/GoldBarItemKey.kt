/*
 * Turns a key function over products into an index-only lookup; an index outside items throws.
 */
package com.garderex.userapp.feature.home

import com.garderex.userapp.domain.model.GoldBarProduct

private class GoldBarItemKey(
    private val items: List<GoldBarProduct>,
    private val key: (Int, GoldBarProduct) -> Any,
) : (Int) -> Any {
    override fun invoke(p1: Int): Any {
        return key(p1, items[p1])
    }
}
