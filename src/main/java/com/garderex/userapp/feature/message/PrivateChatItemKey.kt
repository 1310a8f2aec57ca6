/*
 * Supplies each lazy-list item key by passing its index and message to the caller's key function.
 */
package com.garderex.userapp.feature.message

import com.garderex.userapp.core.im.ImMessage

// Resolves the lazy list key of a chat message from its index.
internal class PrivateChatItemKey(
    private val key: (Int, Any) -> Any,
    private val items: List<ImMessage>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
