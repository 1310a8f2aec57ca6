/*
 * Item content type for the lazy chat list; always returns null, so every row reports no type.
 */
package com.garderex.userapp.feature.message

import com.garderex.userapp.core.im.ImMessage

// Chat messages share a single content type.
internal class PrivateChatItemType(
    private val items: List<ImMessage>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        @Suppress("UNUSED_VARIABLE")
        val message = items[index]
        return null
    }
}
