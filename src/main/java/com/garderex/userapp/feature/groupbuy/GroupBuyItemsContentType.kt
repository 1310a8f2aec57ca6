/*
 * Lets a lazy list get each item's content type by its index, using the contentType function.
 */
package com.garderex.userapp.feature.groupbuy

import com.garderex.userapp.domain.model.GroupBuyActivity

// Maps a lazy-list index to the content type of the item at that index.
class GroupBuyItemsContentType(
    private val contentType: (GroupBuyActivity) -> Any?,
    private val items: List<GroupBuyActivity>,
) : (Int) -> Any? {
    /**
     * The index must be valid for items, so items must match the list's item count.
     */
    override operator fun invoke(index: Int): Any? = contentType(items[index])
}
