/*
 * Breaks the wrapped comparator's ties by serverId, in ascending order.
 */
package com.garderex.userapp.feature.live

import com.garderex.userapp.domain.model.ChatMessage

class BackfillServerIdComparator(
    private val comparator: Comparator<ChatMessage>,
) : Comparator<ChatMessage> {
    override fun compare(o1: ChatMessage, o2: ChatMessage): Int {
        val byTime = comparator.compare(o1, o2)
        // A null serverId counts as Long.MAX_VALUE, so among messages with equal times the ones
        // without an id sort last.
        return if (byTime != 0) byTime else compareValues(
            o1.serverId ?: Long.MAX_VALUE,
            o2.serverId ?: Long.MAX_VALUE,
        )
    }
}
