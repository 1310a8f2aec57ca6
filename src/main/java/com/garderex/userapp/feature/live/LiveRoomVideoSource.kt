/*
 * Caches a live room's playback URLs under the room id, current session id and caller-supplied
 * revision, so repeated resolve calls return the same list until one of those changes.
 */
package com.garderex.userapp.feature.live

import com.garderex.userapp.domain.model.LiveRoom
import com.garderex.userapp.domain.model.livePlaybackUrls

internal class LiveRoomVideoSource {
    private var roomId: Long? = null
    private var sessionId: Long? = null
    private var revision: Long? = null
    private var urls: List<String> = emptyList()

    fun resolve(room: LiveRoom, playbackRevision: Long): List<String> {
        // Drop the cached URLs when the room, session or playback revision changes.
        if (
            roomId != room.id ||
            sessionId != room.currentSessionId ||
            revision != playbackRevision
        ) {
            roomId = room.id
            sessionId = room.currentSessionId
            revision = playbackRevision
            urls = emptyList()
        }
        // An empty list is never kept, so each call with unchanged keys asks livePlaybackUrls
        // again.
        if (urls.isEmpty()) {
            urls = room.livePlaybackUrls()
        }
        return urls
    }
}
