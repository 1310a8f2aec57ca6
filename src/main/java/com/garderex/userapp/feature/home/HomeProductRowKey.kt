/*
 * Gives each product row a key by index, passing the index and that row's list to key.
 */
package com.garderex.userapp.feature.home

import com.garderex.userapp.domain.model.HomeProduct

private class HomeProductRowKey(
    private val items: List<List<HomeProduct>>,
    private val key: (Int, List<HomeProduct>) -> Any,
) : (Int) -> Any {
    override fun invoke(p1: Int): Any {
        return key(p1, items[p1])
    }
}
