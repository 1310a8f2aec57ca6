/*
 * Orders chat messages by timestamp only, so messages with equal timestamps compare as ties.
 */
package com.garderex.userapp.feature.live

import com.garderex.userapp.domain.model.ChatMessage

class BackfillTimestampComparator : Comparator<ChatMessage> {
    override fun compare(o1: ChatMessage, o2: ChatMessage): Int = compareValues(o1.timestamp, o2.timestamp)
}
