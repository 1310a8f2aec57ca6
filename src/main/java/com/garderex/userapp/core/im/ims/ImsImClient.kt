/*
 * ImsImClient forwards every ImClient member it does not override to UnavailableImClient, and
 * supplies its own connection state and event streams from private mutable flows. An ImsOutbox
 * built from the api and store reports each changed queued request through a callback, which turns
 * it into a MessagesChanged event. Conversations, history cursors, known messages, observed
 * sequence values and typing times are kept in string-keyed maps held by state flows.
 */
package com.garderex.userapp.core.im.ims

import com.garderex.userapp.core.im.ImClient
import com.garderex.userapp.core.im.ImConnectionState
import com.garderex.userapp.core.im.ImEvent
import com.garderex.userapp.core.im.ImScene
import com.garderex.userapp.core.im.ImUser
import com.garderex.userapp.core.im.UnavailableImClient
import io.ktor.websocket.WebSocketSession
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * IMS chat client. Manages connection state, events, the outbox and cached conversations.
 */
class ImsImClient(
    private val api: ImsApi,
    store: ImsOutboxStore,
    private val dispatcher: CoroutineDispatcher = Dispatchers.Default
) : ImClient by UnavailableImClient() {
    private var scope: CoroutineScope? = null
    private var socket: WebSocketSession? = null
    private var user: ImUser? = null
    private val mutableConnection = MutableStateFlow(ImConnectionState.DISCONNECTED)
    /**
     * With no replay and 128 extra buffer slots, an event emitted while nothing collects is
     * dropped. An emit suspends only once a collector falls 128 events behind.
     */
    private val mutableEvents = MutableSharedFlow<ImEvent>(replay = 0, extraBufferCapacity = 128)
    override val connectionState: StateFlow<ImConnectionState> = mutableConnection.asStateFlow()
    override val events: SharedFlow<ImEvent> = mutableEvents.asSharedFlow()
    private val mutex = Mutex()

    // Report changes of queued requests that belong to the signed-in user's namespace.
    private val outbox = ImsOutbox(api, store) { request ->
        val currentUser = user
        // Platform probes never produce events. A request queued under a namespace other than the
        // api's current one is ignored, and so is any request while no user is set. Each event
        // always carries the CUSTOMER_SERVICE scene and only the one request id.
        if (!request.isPlatformProbe && currentUser != null &&
            api.storageNamespace() == request.namespace
        ) mutableEvents.emit(
            ImEvent.MessagesChanged(
                request.targetId,
                ImScene.CUSTOMER_SERVICE,
                currentUser.id,
                setOf(request.requestId)
            )
        )
    }
    /** Recovery state of the outbox. */
    val recoveryState = outbox.state
    private var revision = 0L
    private var routingLoaded = false
    private var teams = emptyMap<String, JsonObject>()
    private val cache = MutableStateFlow(ConversationCache())
    private val historyCursors = MutableStateFlow<Map<String, Pair<String?, String?>>>(emptyMap())
    private val recalls = ImsRecallState()
    private val knownMessages = MutableStateFlow<Map<String, String>>(emptyMap())
    private val observedSeq = MutableStateFlow<Map<String, JsonPrimitive?>>(emptyMap())

    private val mutableTyping = MutableStateFlow<Map<String, Long>>(emptyMap())
    val typingState: StateFlow<Map<String, Long>> = mutableTyping.asStateFlow()

    /**
     * The getter reads the cache's current value on every access, so it always returns the latest
     * ConversationCache items.
     */
    private val conversations: Map<String, JsonObject> get() = cache.value.items

}
