/*
 * Turns vertical drags into a room-switch offset. A drag counts only when swiping is enabled and
 * the height is positive. Each move updates the offset and picks a neighbour to warm. End or
 * cancel passes the captured neighbour ids to the settle callback. All inputs are read through
 * State at each event.
 */
package com.garderex.userapp.feature.live

import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import com.garderex.userapp.domain.model.LiveRoom
import kotlinx.coroutines.Job

internal class LiveRoomSwipeGestureHandler(
    private val latestEnabled: State<Boolean>,
    private val latestHeight: State<Float>,
    private val settleJob: MutableState<Job?>,
    private val settling: MutableState<Boolean>,
    private val latestPrevious: State<LiveRoom?>,
    private val latestNext: State<LiveRoom?>,
    private val settleAction: State<(Boolean, Long?, Long?) -> Unit>,
    private val offset: MutableFloatState,
    private val preferredWarmId: MutableState<Long?>
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // Per-gesture values, reassigned only when an enabled drag starts; every callback checks
        // active first.
        var active = false
        var fixedPreviousId: Long? = null
        var fixedNextId: Long? = null
        detectVerticalDragGestures(
            onDragStart = {
                active = latestEnabled.value && latestHeight.value > 0f
                if (active) {
                    settleJob.value?.cancel()
                    settling.value = false
                    // Neighbour ids are snapshotted so the gesture keeps its targets even if
                    // previous or next change during the drag.
                    fixedPreviousId = latestPrevious.value?.id
                    fixedNextId = latestNext.value?.id
                }
            },
            onDragEnd = {
                if (active) settleAction.value(true, fixedPreviousId, fixedNextId)
            },
            onDragCancel = {
                if (active) settleAction.value(false, fixedPreviousId, fixedNextId)
            },
            onVerticalDrag = { change, dragAmount ->
                if (active && latestEnabled.value) {
                    // Enabled is rechecked on every move, so disabling mid-drag stops consuming
                    // and moving without ending the gesture.
                    change.consume()
                    // A neighbour missing at drag start is adopted once it appears; an id already
                    // captured is never replaced.
                    fixedPreviousId = fixedPreviousId ?: latestPrevious.value?.id
                    fixedNextId = fixedNextId ?: latestNext.value?.id
                    offset.floatValue = liveRoomDragOffset(
                        offset.floatValue + dragAmount,
                        latestHeight.value,
                        fixedPreviousId != null,
                        fixedNextId != null
                    )
                    // A positive offset selects the previous room and a negative one the next; at
                    // exactly zero the last choice stays.
                    if (offset.floatValue != 0f) {
                        preferredWarmId.value =
                            if (offset.floatValue > 0f) fixedPreviousId else fixedNextId
                    }
                }
            }
        )
    }
}
