/*
 * A click handler that passes the message sender's normalized user id to onUserClick.
 */
package com.garderex.userapp.feature.message

import com.garderex.userapp.core.im.ImMessage
import com.garderex.userapp.core.im.normalizeImUserId

private class UserClickAction(
    private val message: ImMessage,
    private val onUserClick: (Long) -> Unit,
) : () -> Unit {
    override fun invoke() {
        // If normalizeImUserId yields null, onUserClick is never called.
        normalizeImUserId(message.senderId)?.let(onUserClick)
    }
}
