/*
 * Maps every index of a fixed notice list to a null content type.
 */
package com.garderex.userapp.feature.message

import com.garderex.userapp.domain.model.MessageNotice

internal class MessageNoticeListContentType(
    private val items: List<MessageNotice>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
