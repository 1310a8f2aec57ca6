/*
 * Reads the next incoming frame as the reconnect acknowledgement.
 */
package com.garderex.userapp.core.im.ims

import io.ktor.client.plugins.websocket.DefaultClientWebSocketSession
import io.ktor.websocket.Frame

/**
 * Suspends until a frame arrives.
 */
private suspend fun receiveReconnectAck(session: DefaultClientWebSocketSession): Frame =
    session.incoming.receive()
