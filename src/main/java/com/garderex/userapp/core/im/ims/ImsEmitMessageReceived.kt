/*
 * Publishes a received message as an event, unless the connection revision it belongs to has
 * changed since capture.
 */
package com.garderex.userapp.core.im.ims

import com.garderex.userapp.core.im.ImEvent
import com.garderex.userapp.core.im.ImMessage
import com.garderex.userapp.core.im.ImUser

import java.util.concurrent.CancellationException

/**
 * captured is the revision read when this connection's work started.
 */
private suspend fun ImsImClient.emitMessageReceived(captured: Long, message: ImMessage, source: ImUser) {
    // A changed revision means the connection this event belongs to is gone.
    if (captured != revision) throw CancellationException()
    // The event carries the sender's id, not the whole user.
    mutableEvents.emit(ImEvent.MessageReceived(message, source.id))
}
