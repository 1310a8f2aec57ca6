/*
 * Orders message history oldest first by timestamp.
 */
package com.garderex.userapp.core.im.ims

import com.garderex.userapp.core.im.ImMessage

import kotlin.comparisons.compareValues

internal class ImsHistoryComparator : Comparator<ImMessage> {
            /**
             * For timestamps 5 and 9, the message at 5 comes first.
             */
            override fun compare(left: ImMessage, right: ImMessage) = compareValues(left.timestamp, right.timestamp)
        }
