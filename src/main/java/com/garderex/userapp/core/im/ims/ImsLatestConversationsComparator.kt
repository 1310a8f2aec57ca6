/*
 * Orders conversations newest first by their last message time.
 */
package com.garderex.userapp.core.im.ims

import com.garderex.userapp.core.im.ImConversation

import kotlin.comparisons.compareValues

internal class ImsLatestConversationsComparator : Comparator<ImConversation> {
            /**
             * The arguments are swapped to sort in descending order: for times 100 and 200, 200
             * comes first.
             */
            override fun compare(left: ImConversation, right: ImConversation) =
                compareValues(right.lastMessageTimestamp, left.lastMessageTimestamp)
        }
