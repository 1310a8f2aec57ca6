/*
 * Adapts an (index, tab) key function to index-only, fetching the tab from items.
 */
package com.garderex.userapp.feature.groupbuy

private class GroupBuyTabKeyFn(
    private val key: (Int, Pair<String, String>) -> Any,
    private val items: List<Pair<String, String>>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any =
        key(index, items[index])
}
