/*
 * Derives video decisions from a LiveRoomState: whether the room video shows, whether swiping is
 * allowed, which neighbour to preview, which rooms stay in the video window, and whether and from
 * which URLs a room plays. Loading counts as swipable only during a pending switch to a known
 * room.
 */
package com.garderex.userapp.feature.live

import com.garderex.userapp.domain.model.LiveRoom
import com.garderex.userapp.domain.model.LiveRoomStatus

val LiveRoomState.showsRoomVideo: Boolean
    get() = room?.status == LiveRoomStatus.LIVING && when (loadState) {
        is RoomLoadState.Success -> true
        is RoomLoadState.Loading -> isSwitchingRoom
        else -> false
    }

/**
 * Outside Success, Waiting and Ended, swiping needs a pending switch and at least one neighbour to
 * land on.
 */
val LiveRoomState.canSwipeRooms: Boolean
    get() = when (loadState) {
        is RoomLoadState.Success,
        is RoomLoadState.Waiting,
        is RoomLoadState.Ended -> true

        else -> isPendingRoomSwitch() && (previousRoom != null || nextRoom != null)
    }

private fun LiveRoomState.isPendingRoomSwitch(): Boolean =
    loadState is RoomLoadState.Loading && isSwitchingRoom && room != null

/**
 * room!! is reached only after room?.status matched LIVING, so room is non-null there.
 */
val LiveRoomState.continuesRoomVideoPreview: Boolean
    get() = loadState is RoomLoadState.Loading &&
        isSwitchingRoom &&
        room?.status == LiveRoomStatus.LIVING &&
        room!!.id in previewReadyRoomIds

fun LiveRoomState.roomVideoPreview(
    draggedRoomId: Long?,
    continuingToPrevious: Boolean
): LiveRoom? {
    // Same state gate as canSwipeRooms, but without its neighbour requirement.
    if (
        loadState !is RoomLoadState.Success &&
        loadState !is RoomLoadState.Waiting &&
        loadState !is RoomLoadState.Ended &&
        !isPendingRoomSwitch()
    ) {
        return null
    }
    val candidates = listOfNotNull(previousRoom, nextRoom)
        .filterNot { it.id == room?.id || it.status != LiveRoomStatus.LIVING || it.id !in previewReadyRoomIds }
    val committedRoomId = if (continuingToPrevious) previousRoom?.id else nextRoom?.id
    // The dragged room wins, then the neighbour in the committed direction, then previous before
    // next. For example, with draggedRoomId null, continuingToPrevious false and a ready next room
    // 7, room 7 is returned.
    return candidates.firstOrNull { draggedRoomId != null && it.id == draggedRoomId }
        ?: candidates.firstOrNull { committedRoomId != null && it.id == committedRoomId }
        ?: candidates.firstOrNull()
}

fun LiveRoomState.roomVideoWindow(
    current: LiveRoom?,
    warm: LiveRoom?,
    previousWindow: List<LiveRoom>,
    renderedRoomIds: Set<Long>
): List<LiveRoom> {
    val base = listOfNotNull(current, warm).distinctBy { it.id }
    // Outside Waiting or a pending switch, having no current or warm room means an empty window.
    if (
        base.isEmpty() &&
        loadState !is RoomLoadState.Waiting &&
        !isPendingRoomSwitch()
    ) return emptyList()
    // Rooms are carried over from the previous window only in these states.
    if (
        loadState !is RoomLoadState.Success &&
        loadState !is RoomLoadState.Waiting &&
        loadState !is RoomLoadState.Ended &&
        !isPendingRoomSwitch()
    ) return base
    val retained = listOfNotNull(room, previousRoom, nextRoom)
    // Keep one already rendered room from the previous window unless its known state shows it ended or changed session
    val lingering = previousWindow.firstOrNull { handoff ->
        handoff.status == LiveRoomStatus.LIVING &&
            handoff.id in renderedRoomIds &&
            base.none { it.id == handoff.id } &&
            retained.none {
                // A session id of 0 counts as unknown. Window room 5 with session 3 is dropped
                // against nextRoom 5 with session 4, but kept against session 0.
                it.id == handoff.id &&
                    (it.status != LiveRoomStatus.LIVING ||
                        it.currentSessionId > 0 &&
                        it.currentSessionId != handoff.currentSessionId)
            }
    }
    return base + listOfNotNull(lingering)
}

/**
 * A session id of 0 never matches, even against itself.
 */
fun LiveRoom.matchesVideoPreview(preview: LiveRoom): Boolean =
    status == LiveRoomStatus.LIVING &&
        id == preview.id &&
        currentSessionId > 0 &&
        currentSessionId == preview.currentSessionId

fun LiveRoomState.shouldPlayRoomVideo(
    room: LiveRoom,
    isCurrent: Boolean,
    foreground: Boolean
): Boolean {
    if (!foreground || room.status != LiveRoomStatus.LIVING) return false
    if (!isCurrent) return room.id in previewReadyRoomIds
    // Reads as (Success and playback allowed) or continuing preview, since && binds tighter than
    // ||.
    return this.room?.id == room.id &&
        (loadState is RoomLoadState.Success && isLivePlaybackAllowed || continuesRoomVideoPreview)
}

internal fun LiveRoomState.resolveRoomVideoSource(
    source: LiveRoomVideoSource,
    room: LiveRoom,
    isCurrent: Boolean,
    revision: Long
): List<String> =
    if (isCurrent && loadState is RoomLoadState.Loading && !continuesRoomVideoPreview) {
        emptyList()
    } else {
        source.resolve(room, revision)
    }
