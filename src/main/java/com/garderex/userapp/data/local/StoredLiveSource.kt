/*
 * Holds a room id and session id, serializable with kotlinx.serialization.
 */
package com.garderex.userapp.data.local

import kotlinx.serialization.Serializable

@Serializable
internal data class StoredLiveSource(
    val roomId: Long,
    val sessionId: Long,
)
