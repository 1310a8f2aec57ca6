/*
 * Lets a lazy list get each item's key by its index.
 */
package com.garderex.userapp.feature.groupbuy

import com.garderex.userapp.domain.model.GroupBuyActivity

// Maps a lazy-list index to the key of the item at that index.
class GroupBuyItemsKey(
    private val key: (GroupBuyActivity) -> Any,
    private val items: List<GroupBuyActivity>,
) : (Int) -> Any {
    /**
     * The index must be valid for items, or the lookup throws.
     */
    override operator fun invoke(index: Int): Any = key(items[index])
}
