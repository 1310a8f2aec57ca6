/*
 * Orders IM messages by ascending timestamp; equal timestamps compare as 0, so a stable sort keeps
 * their order.
 */
package com.garderex.userapp.feature.message

import com.garderex.userapp.core.im.ImMessage

internal object MessageTimestampComparator : Comparator<ImMessage> {
    override fun compare(left: ImMessage, right: ImMessage): Int {
        return compareValues(left.timestamp, right.timestamp)
    }
}
