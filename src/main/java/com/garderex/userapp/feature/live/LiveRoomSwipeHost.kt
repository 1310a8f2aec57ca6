/*
 * Composes a vertical swipe pager for live rooms. A drag on the gesture modifier moves one shared
 * offset, clamped so it can only reveal neighbours that exist. On release, a settle coroutine
 * animates the offset back to zero or a full container height, then sends the switch event. Room
 * videos are composed in a keyed window, and each registers a handoff record by room id so the
 * Ready status for the current session can be read back. Layers stack by zIndex: room videos (0 to
 * 1), neighbour covers (2), then the current card (3). Drag state is keyed on the current room id,
 * so a completed switch starts again at offset zero.
 */
package com.garderex.userapp.feature.live

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animate
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import com.garderex.userapp.domain.model.LiveRoom
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

/** Clamps a vertical drag so it can only move toward a neighbour that exists. */
fun liveRoomDragOffset(distance: Float, height: Float, hasPrevious: Boolean, hasNext: Boolean): Float =
    distance.coerceIn(if (hasNext) -height else 0f, if (hasPrevious) height else 0f)

/** How far a released drag must have carried the room to switch rooms. */
val LIVE_ROOM_SWITCH_THRESHOLD = 80.dp

/** The switch a drag released at [offset] asks for: up past the threshold the next room, down past it the previous one. */
fun liveRoomSwitchEventForDrag(offset: Float, thresholdPx: Float): LiveRoomEvent? = when {
    offset <= -thresholdPx -> LiveRoomEvent.SwitchToNextRoom
    offset >= thresholdPx -> LiveRoomEvent.SwitchToPreviousRoom
    else -> null
}

/**
 * Hosts the current live room and lets a vertical drag switch to the previous or next room.
 *
 * [roomVideoContent] renders a room's video as
 * `(room, ownsSurface, playing, onStatusChanged)`; when it is null only [videoContent] is shown.
 *
 * [content] receives the gesture modifier, the modifier for the dragged current-room layer, the
 * current room's video status and the fallback video slot.
 */
@Composable
internal fun LiveRoomSwipeHost(
    state: LiveRoomState,
    enabled: Boolean,
    onEvent: (LiveRoomEvent) -> Unit,
    modifier: Modifier,
    videoContent: @Composable () -> Unit,
    roomVideoContent: (
        @Composable (
            room: LiveRoom,
            ownsSurface: Boolean,
            playing: Boolean,
            onStatusChanged: (LiveRoomVideoStatus) -> Unit,
        ) -> Unit
    )?,
    content: @Composable (
        gestureModifier: Modifier,
        contentModifier: Modifier,
        videoStatus: LiveRoomVideoStatus?,
        video: @Composable () -> Unit,
    ) -> Unit,
) {
    // Null when no room is loaded; every remember keyed on it is recreated when the focused room
    // changes.
    val currentRoomId = state.room?.id
    // Drag and settle state resets whenever the focused room id changes.
    val containerHeightPx = remember { mutableFloatStateOf(0f) }
    // A positive offset drags the current room down and reveals the previous room; a negative one
    // reveals the next room. For example, -300 with a height of 2000 shows the top 300 px of the
    // next room.
    val dragOffset = remember(currentRoomId) { mutableFloatStateOf(0f) }
    // True from drag end until the settle coroutine's finally block runs; while true,
    // onVerticalDrag ignores movement.
    val settling = remember(currentRoomId) { mutableStateOf(false) }
    // Held so that a new drag or the dispose below can cancel an in-flight settle animation.
    val settleJob = remember(currentRoomId) { mutableStateOf<Job?>(null) }
    val scope = rememberCoroutineScope()

    // Latest-value references read from the long-lived gesture and settle coroutines.
    val currentOnEvent = rememberUpdatedState(onEvent)
    // Lets the settle coroutine re-read the room and neighbours after its animation suspends,
    // instead of the values captured at drag end.
    val currentState = rememberUpdatedState(state)

    // Converted to pixels in each composition and passed to liveRoomSwitchEventForDrag to choose
    // an event from the final offset.
    val switchThresholdPx = with(LocalDensity.current) { LIVE_ROOM_SWITCH_THRESHOLD.toPx() }

    // A neighbour with the same id as the current room is not offered as a switch target.
    val previousRoom = state.previousRoom?.takeIf { it.id != currentRoomId }
    val nextRoom = state.nextRoom?.takeIf { it.id != currentRoomId }

    // pointerInput is keyed only on currentRoomId, so without these holders the running detector
    // would keep stale enabled, height and neighbour values.
    val currentEnabled = rememberUpdatedState(enabled)
    val currentContainerHeightPx = rememberUpdatedState(containerHeightPx.floatValue)
    val currentPrevious = rememberUpdatedState(previousRoom)
    val currentNext = rememberUpdatedState(nextRoom)

    /** Video handoff registered by each composed room video, keyed by room id. */
    val videoHandoffs = remember {
        // A snapshot map, so registering or removing a handoff triggers recomposition and
        // recomputes readyRoomIds.
        mutableStateMapOf<Long, LiveRoomVideoHandoff>()
    }

    /** Rooms kept composed for video playback in the last composition. */
    val renderedRooms = remember { mutableStateOf<List<LiveRoom>>(emptyList()) }

    /** Neighbour room the drag is currently revealing. */
    val settlingTargetRoomId = remember(currentRoomId) { mutableStateOf<Long?>(null) }

    /** Whether the last committed switch went to the previous room. */
    val continuingToPrevious = remember { mutableStateOf(false) }

    val dragOffsetPositive = remember(currentRoomId) {
        derivedStateOf { dragOffset.floatValue > 0f }
    }

    // Derived so readers recompose only when the offset flips between zero and non-zero, not on
    // every pixel of movement.
    val dragging = remember(currentRoomId) {
        derivedStateOf { dragOffset.floatValue != 0f }
    }

    // Once the drag has come to rest and nothing is settling, no neighbour is being revealed.
    LaunchedEffect(currentRoomId, dragging.value, settling.value) {
        // Runs whenever dragging or settling flips; the target is kept while either is still
        // active.
        if (!dragging.value && !settling.value) {
            settlingTargetRoomId.value = null
        }
    }

    // Runs when the room changes or enabled toggles. Disabling mid-settle cancels the job and
    // snaps the offset back to 0.
    DisposableEffect(currentRoomId, enabled) {
        onDispose {
            settleJob.value?.cancel()
            settleJob.value = null
            dragOffset.floatValue = 0f
            settling.value = false
        }
    }

    // Wrapped in rememberUpdatedState so the long-lived detector always calls the closure from the
    // latest composition.
    val latestHandleDragEnd = rememberUpdatedState(
        { commit: Boolean, previousId: Long?, nextId: Long? ->
            settling.value = true

            // A cancelled gesture never produces an event, so it always animates back to 0.
            val event = if (commit) {
                liveRoomSwitchEventForDrag(dragOffset.floatValue, switchThresholdPx)
            } else {
                null
            }

            // The target id comes from the neighbours the detector saw at drag end, not from the
            // state at animation end.
            val targetRoomId = when (event) {
                LiveRoomEvent.SwitchToNextRoom -> nextId
                LiveRoomEvent.SwitchToPreviousRoom -> previousId
                else -> null
            }

            // The neighbour the event would switch to, if it is still the target room.
            fun currentTarget(): LiveRoom? = when (event) {
                // Re-reads live state; it returns null if the neighbour in that direction now has
                // a different id than the captured target.
                LiveRoomEvent.SwitchToNextRoom -> currentState.value.nextRoom
                LiveRoomEvent.SwitchToPreviousRoom -> currentState.value.previousRoom
                else -> null
            }?.takeIf { it.id == targetRoomId }

            // Cancelling this job makes animate throw, which skips the event and still resets
            // settling in finally.
            settleJob.value = scope.launch {
                try {
                    // The event is delivered only if the target still exists, the focused room has
                    // not changed and the host is still enabled.
                    val deliverEvent = event != null &&
                        targetRoomId != null &&
                        currentTarget() != null &&
                        currentState.value.room?.id == currentRoomId &&
                        currentEnabled.value

                    // Example: height 2000, next room. finalY is -2000, the current room slides
                    // fully up, and the next cover reaches 2000 + (-2000) = 0.
                    val finalY = if (!deliverEvent) {
                        0f
                    } else {
                        val height = currentContainerHeightPx.value
                        if (event == LiveRoomEvent.SwitchToNextRoom) -height else height
                    }

                    // A 220 ms tween from wherever the drag was released, writing each frame into
                    // dragOffset.
                    animate(
                        initialValue = dragOffset.floatValue,
                        targetValue = finalY,
                        animationSpec = tween(220, easing = FastOutSlowInEasing),
                    ) { value, _ ->
                        dragOffset.floatValue = value
                    }

                    // Checked again because state or enabled may have changed during the 220 ms
                    // animation.
                    if (
                        deliverEvent &&
                        currentTarget() != null &&
                        currentState.value.room?.id == currentRoomId &&
                        currentEnabled.value
                    ) {
                        // Stored before the event is sent, so the composition for the new room
                        // reads the direction when picking its preview.
                        continuingToPrevious.value = event == LiveRoomEvent.SwitchToPreviousRoom
                        // The non-null assertion holds because deliverEvent required event !=
                        // null. The offset stays at ±height until the new room id recreates
                        // dragOffset at 0.
                        currentOnEvent.value(event!!)
                    } else {
                        // Covers a failed re-check after animating to ±height, which would
                        // otherwise leave the room pushed off screen.
                        dragOffset.floatValue = 0f
                    }
                } finally {
                    settling.value = false
                }
            }
        },
    )

    // Restarts the detector on every room switch, so a gesture never spans two rooms.
    val gestureModifier = Modifier.pointerInput(currentRoomId) {
        detectVerticalDragGestures(
            onDragStart = {
                if (currentEnabled.value) {
                    // A new touch takes over from an in-flight settle and continues from the
                    // partly animated offset. When disabled, the settle is left running.
                    settleJob.value?.cancel()
                    settleJob.value = null
                    settling.value = false
                }
            },
            onDragEnd = {
                latestHandleDragEnd.value(true, currentPrevious.value?.id, currentNext.value?.id)
            },
            onDragCancel = {
                latestHandleDragEnd.value(false, currentPrevious.value?.id, currentNext.value?.id)
            },
            onVerticalDrag = { change, dragAmount ->
                if (currentEnabled.value && !settling.value) {
                    // Read per move event, so neighbours that appear or vanish mid-drag change the
                    // clamp immediately.
                    val previous = currentPrevious.value
                    val next = currentNext.value
                    // Consumed only when the drag is accepted; otherwise the change is left for
                    // other handlers.
                    change.consume()
                    // Example: height 2000, offset -1900, move -300. The sum -2200 clamps to -2000
                    // when a next room exists; with no next room, the lower bound is 0.
                    dragOffset.floatValue = liveRoomDragOffset(
                        dragOffset.floatValue + dragAmount,
                        currentContainerHeightPx.value,
                        hasPrevious = previous != null,
                        hasNext = next != null,
                    )
                    // A zero offset clears the target, and an offset toward a missing neighbour
                    // yields null.
                    settlingTargetRoomId.value = when {
                        dragOffset.floatValue > 0f -> previous?.id
                        dragOffset.floatValue < 0f -> next?.id
                        else -> null
                    }
                }
            },
        )
    }

    // The measured height sets the full switch distance and the resting positions of the neighbour
    // layers.
    val scrollerModifier = modifier
        .fillMaxSize()
        .clipToBounds()
        .background(Color.Black)
        .onSizeChanged { size ->
            containerHeightPx.floatValue = size.height.toFloat()
        }

    Box(modifier = scrollerModifier) {
        // Computed only when rooms have their own video renderer; it uses the revealed neighbour
        // and the last switch direction.
        val previewTarget = if (roomVideoContent != null) {
            state.roomVideoPreview(settlingTargetRoomId.value, continuingToPrevious.value)
        } else {
            null
        }
        // Null unless a room video renderer exists and the state asks for room video.
        val currentVideoRoom = state.room?.takeIf { roomVideoContent != null && state.showsRoomVideo }

        // Rooms whose video for the current session has reported Ready.
        val readyRoomIds = renderedRooms.value
            .filter { candidate ->
                val entry = videoHandoffs[candidate.id]
                // A handoff from an earlier session of the same room does not count as ready.
                entry != null &&
                    entry.sessionId == candidate.currentSessionId &&
                    entry.status == LiveRoomVideoStatus.Ready
            }
            .mapTo(mutableSetOf()) { it.id }

        // Uses the previous window and its ready ids as input, so the set of composed rooms
        // follows the previous frame.
        val computedWindow = if (roomVideoContent != null) {
            state.roomVideoWindow(currentVideoRoom, previewTarget, renderedRooms.value, readyRoomIds)
        } else {
            emptyList()
        }

        // Published after composition commits and read by the next composition as the previously
        // rendered rooms.
        SideEffect {
            renderedRooms.value = computedWindow
        }

        // Neighbours that already have a composed video in the window.
        val previewedNeighbourIds = listOfNotNull(previousRoom, nextRoom)
            .filter { neighbour -> computedWindow.any { neighbour.matchesVideoPreview(it) } }
            .mapTo(mutableSetOf()) { it.id }

        // key(room.id) keeps each room's composed video attached to its room when the window
        // reorders.
        computedWindow.forEach { room ->
            key(room.id) {
                val isCurrent = room.id == currentRoomId
                val isPreview = previewTarget != null && room.id == previewTarget.id
                val isPreviousPreview = previousRoom != null && previousRoom.matchesVideoPreview(room)
                val isNextPreview = nextRoom != null && nextRoom.matchesVideoPreview(room)
                // Neighbours use revision 0, so a playback revision bump recreates only the
                // current room's handoff.
                val revision = if (isCurrent) state.livePlaybackRevision else 0L
                // A new session or revision creates a fresh handoff, so an old Ready status never
                // carries over.
                val handoff = remember(room.currentSessionId, revision) {
                    LiveRoomVideoHandoff(room.currentSessionId, revision)
                }

                // The identity check stops an older handoff's disposal from removing a newer one
                // registered for the same room.
                DisposableEffect(room.id, handoff) {
                    videoHandoffs[room.id] = handoff
                    onDispose {
                        if (videoHandoffs[room.id] === handoff) {
                            videoHandoffs.remove(room.id)
                        }
                    }
                }

                val roomModifier = Modifier
                    .fillMaxSize()
                    .offset {
                        // Example: height 2000, offset 500. The current room sits at 500 and the
                        // previous preview at -1500, so they meet at the seam.
                        val y = when {
                            isCurrent -> dragOffset.floatValue
                            dragOffset.floatValue == 0f -> 0f
                            isPreviousPreview -> -containerHeightPx.floatValue + dragOffset.floatValue
                            isNextPreview -> containerHeightPx.floatValue + dragOffset.floatValue
                            else -> 0f
                        }
                        // Rounded to whole pixels because offset takes an IntOffset.
                        IntOffset(0, y.roundToInt())
                    }
                    .zIndex(if (isCurrent) 1f else if (isPreviousPreview || isNextPreview) 0.5f else 0f)
                    .clipToBounds()
                    .background(Color.Black)

                Box(modifier = roomModifier) {
                    if (roomVideoContent != null) {
                        // Only the current room owns the surface; the current room and the preview
                        // target both play.
                        roomVideoContent(room, isCurrent, isCurrent || isPreview) { status ->
                            handoff.status = status
                        }
                    }
                }
            }
        }

        // Neighbour layers sit above the room videos; they stay black until a video covers them.
        val temporalRooms = listOfNotNull(
            previousRoom?.let { it to -containerHeightPx.floatValue },
            nextRoom?.let { it to containerHeightPx.floatValue },
        )

        // Covers sit above all room videos at zIndex 2 and move with the drag from one height
        // above or below.
        temporalRooms.forEach { (room, offsetY) ->
            val temporalModifier = Modifier
                .fillMaxSize()
                .offset { IntOffset(0, (offsetY + dragOffset.floatValue).roundToInt()) }
                .zIndex(2f)
                .clipToBounds()

            Box(modifier = temporalModifier) {
                // Black hides a neighbour with no composed preview; a previewed neighbour's cover
                // stays transparent so its video shows through.
                if (!previewedNeighbourIds.contains(room.id)) {
                    Box(modifier = Modifier.fillMaxSize().background(Color.Black))
                }
            }
        }

        // The card itself never moves; content applies contentModifier to slide with the drag.
        val currentCardModifier = Modifier
            .fillMaxSize()
            .zIndex(3f)
            .clipToBounds()

        Box(modifier = currentCardModifier) {
            val contentModifier = Modifier
                .offset { IntOffset(0, dragOffset.floatValue.roundToInt()) }
                .clipToBounds()

            // Status of the current room's video for the current session and playback revision.
            val currentVideoStatus = state.room?.let { curr ->
                videoHandoffs[curr.id]
                    ?.takeIf { handoff ->
                        handoff.sessionId == curr.currentSessionId &&
                            handoff.revision == state.livePlaybackRevision
                    }
                    ?.status
            }

            // The fallback video slot renders videoContent only when there is no room video
            // renderer or the room is in Replay.
            content(gestureModifier, contentModifier, currentVideoStatus) {
                if (roomVideoContent == null || state.loadState is RoomLoadState.Replay) {
                    videoContent()
                }
            }
        }
    }
}
