/*
 * Keeps a WebSocket open with automatic reconnection and republishes parsed text frames as a
 * shared event flow. Each connect call stops any earlier run and starts a fresh scope. In that
 * scope a loop gets a URL, opens a session, feeds text frames through the parser, and backs off
 * and retries when the session ends. Progress is published through the state flow, and disconnect
 * cancels the loop and closes the live session.
 */
package com.garderex.userapp.core.network.ws

import com.garderex.userapp.core.util.DefaultDispatcherProvider
import com.garderex.userapp.core.util.DispatcherProvider

import io.ktor.client.HttpClient
import io.ktor.client.plugins.websocket.webSocketSession
import io.ktor.websocket.Frame
import io.ktor.websocket.close
import io.ktor.websocket.readText
import io.ktor.websocket.WebSocketSession

import java.util.concurrent.CancellationException

import kotlin.coroutines.coroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class KtorWebSocketService<T>(
    private val httpClient: HttpClient,
    private val parser: (String) -> T?,
    private val dispatchers: DispatcherProvider = DefaultDispatcherProvider(),
) : WebSocketService<T> {
    /**
     * With 64 extra slots and DROP_OLDEST, emit never suspends, and a slow collector loses the
     * oldest events.
     */
    private val _events = MutableSharedFlow<T>(
        extraBufferCapacity = 64,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )

    override val events: SharedFlow<T> = _events.asSharedFlow()

    private val _connectionState = MutableStateFlow(WsConnectionState.DISCONNECTED)
    override val connectionState: StateFlow<WsConnectionState> = _connectionState.asStateFlow()

    private var scope: CoroutineScope? = null
    private var session: WebSocketSession? = null
    /**
     * Counts only frames whose parser threw; frames parsed to null are skipped without counting.
     */
    private var _discardedMessageCount = 0L

    override fun connect(url: String) {
        connectWithUrlProvider { url }
    }

    fun connectWithUrlProvider(urlProvider: suspend () -> String) {
        // Stopping the previous run first leaves at most one reconnect loop feeding the flows.
        disconnect()

        val serviceScope = CoroutineScope(dispatchers.default + SupervisorJob())
        scope = serviceScope

        _connectionState.value = WsConnectionState.CONNECTING

        serviceScope.launch {
            reconnectLoop(urlProvider)
        }
    }

    /**
     * failureCount counts the backoffs taken since the last open session, and onConnected resets
     * it to 0. After five failed attempts in a row it equals 5, so the next failure sets FAILED
     * and ends the loop instead of waiting again.
     */
    private suspend fun reconnectLoop(urlProvider: suspend () -> String) {
        var failureCount = 0

        while (coroutineContext.isActive) {
            try {
                _connectionState.value = WsConnectionState.CONNECTING
                // The provider is called on every attempt, so each reconnect may use a new
                // address; if it throws, the attempt counts as failed.
                val url = urlProvider()
                runConnection(url) { failureCount = 0 }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // Failures fall through to the backoff below.
            }

            // Give up after five consecutive attempts without an open connection.
            if (failureCount >= 5) {
                _connectionState.value = WsConnectionState.FAILED
                return
            }

            // A session that the server closes normally also reaches this point, so it is retried
            // after the backoff.
            _connectionState.value = WsConnectionState.RECONNECTING
            val backoffSeconds = wsBackoffSeconds(failureCount)
            failureCount += 1
            delay(1_000L * backoffSeconds)
        }
    }

    private suspend fun runConnection(
        url: String,
        onConnected: () -> Unit,
    ): Boolean {
        var reachedOpen = false
        try {
            _connectionState.value = WsConnectionState.CONNECTING
            val connectedSession = httpClient.webSocketSession(url)
            session = connectedSession
            reachedOpen = true
            onConnected()
            _connectionState.value = WsConnectionState.CONNECTED

            // The loop ends when the incoming channel closes; frames that are not text are
            // ignored.
            for (frame in connectedSession.incoming) {
                if (frame is Frame.Text) {
                    handleTextFrame(frame.readText())
                }
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // Disconnect/failure is handled by the reconnect loop.
        }
        return reachedOpen
    }

    internal fun getDiscardedMessageCount(): Long = _discardedMessageCount

    internal suspend fun handleTextFrame(text: String) {
        val event = try {
            parser(text)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            _discardedMessageCount += 1
            return
        }
        event?.let { _events.emit(it) }
    }

    override fun disconnect() {
        val activeSession = session
        val serviceScope = scope

        session = null
        scope = null

        if (activeSession != null) {
            // The close runs on its own scope because the service scope is cancelled just below
            // and would abort it. That scope cancels itself once the close finishes.
            val closeScope = CoroutineScope(dispatchers.default + SupervisorJob())
            closeScope.launch {
                try {
                    activeSession.close()
                } catch (error: Exception) {
                    // Best-effort close during shutdown.
                } finally {
                    closeScope.cancel()
                }
            }
        }

        serviceScope?.cancel()
        // This is set last, so connectWithUrlProvider can overwrite it with CONNECTING right after
        // calling this method.
        _connectionState.value = WsConnectionState.DISCONNECTED
    }
}
