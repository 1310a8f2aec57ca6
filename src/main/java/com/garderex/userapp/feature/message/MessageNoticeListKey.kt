/*
 * Turns a key function of index and notice into a key lookup by index alone over a fixed notice
 * list.
 */
package com.garderex.userapp.feature.message

import com.garderex.userapp.domain.model.MessageNotice

internal class MessageNoticeListKey(
    private val key: (Int, Any) -> Any,
    private val items: List<MessageNotice>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}
