/*
 * Implements ImClient, keeping conversations as JSON objects keyed by string in a versioned
 * in-memory cache.
 */
package com.garderex.userapp.core.im.ims

import com.garderex.userapp.core.im.ImClient
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.serialization.json.JsonObject

class ImsImClient : ImClient {

    data class TeamEntry(val id: Long, val code: String, val name: String)

    private data class ConversationCache(
        val version: Long = 0,
        val items: Map<String, JsonObject> = emptyMap(),
    )

    /**
     * Holds one immutable snapshot, starting empty at version zero.
     */
    private val cache = MutableStateFlow(ConversationCache())
}
