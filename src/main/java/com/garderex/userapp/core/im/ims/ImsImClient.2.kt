/*
 * Keeps a single IM session over ImsApi and exposes its connection state through a state flow.
 * connect binds the user, loads team routing and runs a first synchronize, then starts a
 * supervised scope with looping resync, reconnect and pending-message retry jobs. disconnect bumps
 * the revision counter, cancels that scope and resets all session state, including the outbox and
 * recall state. Suspending calls compare a revision snapshot after each await and throw
 * CancellationException if a disconnect happened in between.
 */
package com.garderex.userapp.core.im.ims

import com.garderex.userapp.core.im.ImClient
import com.garderex.userapp.core.im.ImConnectionState
import com.garderex.userapp.core.im.ImUser
import io.ktor.websocket.WebSocketSession
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.jsonPrimitive

class ImsImClient(
    private val api: ImsApi,
    private val dispatcher: CoroutineDispatcher,
    private val outbox: ImsOutbox,
    private val recalls: ImsRecallState,
) : ImClient {
    // Bumped on every disconnect; work started under an older revision is abandoned.
    internal var revision: Long = 0L
    /**
     * Set only after connect has stored a routing result; disconnect clears it.
     */
    private var routingLoaded = false
    private var scope: CoroutineScope? = null
    private var socket: WebSocketSession? = null
    private var user: ImUser? = null
    private val mutableConnection = MutableStateFlow(ImConnectionState.DISCONNECTED)
    private var teams: Map<String, JsonObject> = emptyMap()
    /**
     * The version survives a disconnect and rises by one each time, so each session gets a new
     * cache version.
     */
    private val cache = MutableStateFlow(ConversationCache(0L))
    private val historyCursors = MutableStateFlow<Map<String, Pair<String, String>>>(emptyMap())
    private val knownMessages = MutableStateFlow<Map<String, String>>(emptyMap())
    private val observedSeq = MutableStateFlow<Map<String, JsonPrimitive>>(emptyMap())
    private val mutableTyping = MutableStateFlow<Map<String, Long>>(emptyMap())

    override suspend fun connect(user: ImUser) {
        // Runs first so any earlier session's loops are cancelled and its state is wiped before
        // the new user is bound.
        disconnect()
        this.user = user
        api.bind(user)
        mutableConnection.value = ImConnectionState.CONNECTING
        // Snapshot for stale-work checks: if the snapshot is 3 and a disconnect runs during
        // routing(), the revision becomes 4 and this call aborts.
        val revision = this.revision
        try {
            // Teams are keyed by their "code" text; with duplicate codes the last entry wins.
            val routed = api.routing().associateBy { it.text("code") }
            if (revision != this.revision) throw CancellationException()
            teams = routed
            routingLoaded = true
            synchronize()
            mutableConnection.value = ImConnectionState.CONNECTED
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // A failed routing fetch or first sync does not end connect; the background loops
            // below still start and retry.
            mutableConnection.value = ImConnectionState.RECONNECTING
        }
        // Rechecked so a disconnect during the catch path does not leave loops running for a dead
        // session.
        if (revision != this.revision) throw CancellationException()
        val scope = CoroutineScope(SupervisorJob() + dispatcher)
        // Periodic resync; a failed pass marks the connection as reconnecting until the next one succeeds.
        scope.launch {
            while (isActive) {
                try {
                    synchronize()
                    mutableConnection.value = ImConnectionState.CONNECTED
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    mutableConnection.value = ImConnectionState.RECONNECTING
                }
                delay(5000L)
            }
        }
        scope.launch { reconnect() }
        // Periodic retry of pending outgoing messages; failures wait for the next pass.
        scope.launch {
            while (isActive) {
                try {
                    recoverPending()
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                }
                delay(5000L)
            }
        }
        // Stored so the next disconnect can cancel all three loops together.
        this.scope = scope
    }

    override fun disconnect() {
        // Incremented before any state is cleared, so in-flight connect or customerTeams calls see
        // the change at their next check.
        revision += 1L
        scope?.cancel()
        scope = null
        socket = null
        user = null
        api.clear()
        teams = emptyMap()
        routingLoaded = false
        cache.update { ConversationCache(it.version + 1L) }
        historyCursors.value = emptyMap()
        outbox.disconnected()
        recalls.reset(revision)
        knownMessages.value = emptyMap()
        observedSeq.value = emptyMap()
        mutableTyping.value = emptyMap()
        mutableConnection.value = ImConnectionState.DISCONNECTED
    }

    /**
     * Answers from the last routing result, so it is false for every code after a disconnect.
     */
    fun owns(teamCode: String): Boolean = teams.containsKey(teamCode)

    /**
     * Any exception from storageNamespace yields null.
     */
    internal fun pendingNamespace(): String? = runCatching { api.storageNamespace() }.getOrNull()

    suspend fun customerTeams(): List<TeamEntry> {
        ensureReady()
        val revision = this.revision
        // Refreshes the shared team map as a side effect, so owns reflects this newest result.
        val routed = api.routing().associateBy { it.text("code") }
        if (revision != this.revision) throw CancellationException()
        teams = routed
        // Only teams whose "enabled" is the boolean false are dropped; missing or non-boolean
        // values stay. A non-numeric "id" makes toLong throw, and a blank name falls back to a
        // fixed label.
        return routed
            .filterNot { it.value["enabled"]?.jsonPrimitive?.booleanOrNull == false }
            .map { (code, team) ->
                TeamEntry(team.text("id").toLong(), code, team.text("name").ifBlank { "\u5ba2\u670d" })
            }
    }
}
