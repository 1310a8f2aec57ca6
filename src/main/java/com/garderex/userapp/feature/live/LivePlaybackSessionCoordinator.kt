/*
 * Coordinates a live room's playback session: while playback is active it keeps a periodic watch
 * heartbeat running, and on demand it runs a short session probe that resends heartbeats until an
 * ack carrying a room session id arrives. All room data is read through the state, roomContext and
 * lifecycleState lambdas and changed only through reduceState, so the class itself holds just its
 * two jobs and three flags. Playback changes go from onPlaybackChanged to startHeartbeat or
 * stopHeartbeat. Validation goes from validateCurrentLivingRoomBeforePlayback or
 * requestSessionProbe to onHeartbeatAck, which confirms the session or flags a mismatch.
 * sessionProbePending must be set before a probe starts, and while it is set the heartbeat cannot
 * run.
 */
package com.garderex.userapp.feature.live

import com.garderex.userapp.core.platform.AppLifecycleState
import com.garderex.userapp.domain.model.LiveRoom
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

internal class LivePlaybackSessionCoordinator(
    private val state: () -> LiveRoomState,
    private val roomContext: () -> LivePlaybackRoomContext,
    private val lifecycleState: () -> AppLifecycleState,
    private val reduceState: ((LiveRoomState) -> LiveRoomState) -> Unit,
    private val launchTask: (suspend CoroutineScope.() -> Unit) -> Job,
    private val sendHeartbeat: (Boolean, Boolean) -> Boolean,
    private val invalidateCommerceSync: () -> Unit,
    private val refreshCurrentRoom: (Long, Long, Boolean) -> Unit,
    private val onSessionConfirmed: (Long) -> Unit,
    private val onSessionMismatch: (Long) -> Unit
) {
    private var watchHeartbeatJob: Job? = null
    private var sessionProbeJob: Job? = null
    /**
     * Stays true after a failed probe or a mismatching ack, so the heartbeat stays blocked until a
     * confirming ack, cancelSessionProbe with clearPending, or reset.
     */
    private var sessionProbePending: Boolean = false
    /**
     * Limits automatic refreshes to one per playback start; retry or candidate exhaustion spends
     * it, and a running start, reset or resetPlaybackRefreshBudget restores it.
     */
    private var playbackRefreshConsumedSinceLastStart: Boolean = false
    /**
     * Seeded from the lifecycle at construction, so an instance created while in the background
     * still refreshes on its first foreground event.
     */
    private var hasEnteredBackground: Boolean = lifecycleState() == AppLifecycleState.BACKGROUND

    fun onPlaybackChanged(isPlaying: Boolean) {
        val currentState = state()
        val shouldRun = isPlaying &&
            roomContext().roomId > 0L &&
            currentState.loadState is RoomLoadState.Success &&
            currentState.isLivePlaybackAllowed &&
            lifecycleState() != AppLifecycleState.BACKGROUND
        val wasPlaybackActive = currentState.isPlaybackActive
        if (shouldRun) {
            // The budget is restored whenever playback qualifies to run, even when
            // isPlaybackActive is already true and the method returns next.
            playbackRefreshConsumedSinceLastStart = false
        }
        // Returning when nothing changed keeps a running heartbeat loop from being restarted.
        if (wasPlaybackActive == shouldRun) {
            return
        }
        reduceState { it.copy(isPlaybackActive = shouldRun) }
        if (shouldRun) {
            startHeartbeat()
        } else {
            // The inactive heartbeat goes out only while connected.
            stopHeartbeat(sendInactive = wasPlaybackActive && state().connected)
        }
    }

    fun retryLivePlayback() {
        // Spending the budget here means a later onPlaybackCandidatesExhausted will not trigger a
        // second refresh.
        playbackRefreshConsumedSinceLastStart = true
        validateCurrentLivingRoomBeforePlayback()
    }

    fun onPlaybackCandidatesExhausted(playbackRevision: Long) {
        val currentState = state()
        // A stale revision is ignored: a report for revision 4 while the state holds revision 5
        // returns here.
        if (
            currentState.room == null ||
            playbackRevision != currentState.livePlaybackRevision ||
            currentState.loadState !is RoomLoadState.Success ||
            !currentState.isLivePlaybackAllowed ||
            currentState.isLivePlaybackRefreshing ||
            lifecycleState() == AppLifecycleState.BACKGROUND ||
            playbackRefreshConsumedSinceLastStart
        ) {
            return
        }
        playbackRefreshConsumedSinceLastStart = true
        validateCurrentLivingRoomBeforePlayback()
    }

    fun validateCurrentLivingRoomBeforePlayback() {
        val expectedContext = roomContext()
        val currentState = state()
        if (
            expectedContext.roomId <= 0L ||
            currentState.loadState !is RoomLoadState.Success ||
            currentState.isLivePlaybackRefreshing ||
            lifecycleState() == AppLifecycleState.BACKGROUND
        ) {
            return
        }
        // The pending flag is set first, so startHeartbeat refuses to run until onHeartbeatAck
        // confirms the session.
        beginSessionProbe()
        stopHeartbeat(sendInactive = true)
        reduceState {
            it.copy(
                isLivePlaybackAllowed = false,
                isLivePlaybackRefreshing = true,
                livePlaybackRefreshError = null,
                isPlaybackActive = false,
                isLiveSessionInvalid = false
            )
        }
        // The foreground path in onLifecycleChanged makes the same call with false as the last
        // argument.
        refreshCurrentRoom(expectedContext.roomId, expectedContext.transitionId, true)
    }

    fun startHeartbeat() {
        val expectedContext = roomContext()
        val currentState = state()
        if (
            expectedContext.roomId <= 0L ||
            lifecycleState() == AppLifecycleState.BACKGROUND ||
            !currentState.connected ||
            sessionProbePending ||
            !currentState.isPlaybackActive ||
            currentState.loadState !is RoomLoadState.Success
        ) {
            return
        }
        // Only one loop at a time; a job that has finished is cancelled and replaced below.
        if (watchHeartbeatJob?.isActive == true) {
            return
        }
        watchHeartbeatJob?.cancel()
        watchHeartbeatJob = launchTask {
            // Each pass re-reads state, so the loop ends by itself once the connection drops, a
            // probe starts, playback stops, loading leaves Success or the app goes to the
            // background. The first heartbeat is sent at once and the rest follow every 15
            // seconds.
            while (
                isActive &&
                state().connected &&
                !sessionProbePending &&
                state().isPlaybackActive &&
                state().loadState is RoomLoadState.Success &&
                lifecycleState() != AppLifecycleState.BACKGROUND
            ) {
                sendHeartbeat(true, true)
                delay(WATCH_HEARTBEAT_INTERVAL_MS)
            }
        }
    }

    /**
     * Returns true only when a probe job was launched. It returns false when the room is not
     * loaded, the socket is disconnected, a probe is already running or the first send fails.
     */
    fun requestSessionProbe(): Boolean {
        val currentState = state()
        if (
            currentState.loadState !is RoomLoadState.Success ||
            !currentState.connected ||
            sessionProbeJob?.isActive == true
        ) {
            return false
        }
        sessionProbePending = true
        val probeContext = roomContext()
        // A false return from sendHeartbeat counts as a failed send and marks the session invalid
        // at once.
        if (!sendHeartbeat(false, false)) {
            markSessionProbeFailed()
            return false
        }
        sessionProbeJob?.cancel()
        // Re-send the probe until the attempts run out; fail if no ack has arrived after the last one.
        sessionProbeJob = launchTask {
            // With 3 attempts and a 3 s interval, probes go out at 0, 3 and 6 s. If the probe is
            // still pending at 9 s, it fails.
            repeat(SESSION_PROBE_MAX_ATTEMPTS - 1) {
                delay(SESSION_PROBE_RETRY_INTERVAL_MS)
                // The probe stops without error once an ack has cleared the pending flag, the
                // connection has dropped or the room context has changed.
                if (!isCurrentSessionProbe(probeContext)) {
                    return@launchTask
                }
                if (!sendHeartbeat(false, false)) {
                    markSessionProbeFailed()
                    return@launchTask
                }
            }
            delay(SESSION_PROBE_RETRY_INTERVAL_MS)
            if (isCurrentSessionProbe(probeContext)) {
                markSessionProbeFailed()
            }
        }
        return true
    }

    fun onHeartbeatAck(roomSessionId: Long) {
        val wasProbePending = sessionProbePending
        // With no room loaded, the bound id is 0, so any positive ack counts as a mismatch.
        val boundSessionId = state().room?.currentSessionId ?: 0L
        // This branch does not depend on a pending probe. With bound session 12, an ack of 15
        // stops playback, keeps the probe pending and hands 15 to onSessionMismatch.
        if (roomSessionId > 0L && roomSessionId != boundSessionId) {
            cancelSessionProbe(clearPending = false)
            stopHeartbeat(sendInactive = false)
            reduceState {
                it.copy(
                    isPlaybackActive = false,
                    isLivePlaybackAllowed = false,
                    isLivePlaybackRefreshing = true,
                    livePlaybackRefreshError = null,
                    isLiveSessionInvalid = true
                )
            }
            onSessionMismatch(roomSessionId)
            return
        }
        // A matching positive ack confirms only when a probe was pending; without one, a matching
        // ack changes nothing.
        if (roomSessionId > 0L && wasProbePending) {
            cancelSessionProbe(clearPending = true)
            reduceState { it.copy(isLiveSessionInvalid = false) }
            onSessionConfirmed(roomSessionId)
            startHeartbeat()
            return
        }
        // A non-positive id during a probe means the server bound no session, so the probe is
        // dropped and the session marked invalid.
        if (
            roomSessionId <= 0L &&
            wasProbePending
        ) {
            cancelSessionProbe(clearPending = false)
            reduceState {
                it.copy(
                    isLiveSessionInvalid = true,
                    errorMessage = "直播场次校验失败，请重新连接"
                )
            }
        }
    }

    /**
     * Marks a probe as pending without launching a job, so the heartbeat is held off while a room
     * refresh runs.
     */
    fun beginSessionProbe() {
        cancelSessionProbe(clearPending = false)
        sessionProbePending = true
    }

    /**
     * Every cancellation also invalidates commerce sync, including the one inside
     * beginSessionProbe.
     */
    fun cancelSessionProbe(clearPending: Boolean = true) {
        sessionProbeJob?.cancel()
        sessionProbeJob = null
        invalidateCommerceSync()
        if (clearPending) {
            sessionProbePending = false
        }
    }

    fun stopHeartbeat(sendInactive: Boolean) {
        watchHeartbeatJob?.cancel()
        watchHeartbeatJob = null
        if (sendInactive) {
            sendHeartbeat(false, false)
        }
    }

    /**
     * The default cancelSessionProbe argument also clears the pending flag, so playback can
     * restart cleanly.
     */
    fun reset(sendInactive: Boolean) {
        stopHeartbeat(sendInactive = sendInactive)
        cancelSessionProbe()
        playbackRefreshConsumedSinceLastStart = false
    }

    fun resetPlaybackRefreshBudget() {
        playbackRefreshConsumedSinceLastStart = false
    }

    /**
     * Probes only when the room has no positive session id, returning false otherwise.
     */
    fun requestSessionIfMissing(): Boolean {
        if ((state().room?.currentSessionId ?: 0L) > 0L) {
            return false
        }
        return requestSessionProbe()
    }

    fun onLifecycleChanged(lifecycle: AppLifecycleState) {
        when (lifecycle) {
            AppLifecycleState.BACKGROUND -> {
                hasEnteredBackground = true
                suspendForBackground()
            }

            AppLifecycleState.FOREGROUND -> {
                // A foreground event without an earlier background stay triggers no refresh.
                if (hasEnteredBackground) {
                    hasEnteredBackground = false
                    val currentContext = roomContext()
                    refreshCurrentRoom(currentContext.roomId, currentContext.transitionId, false)
                }
            }

            AppLifecycleState.UNKNOWN -> Unit
        }
    }

    fun isSessionProbePending(): Boolean = sessionProbePending

    /**
     * An unresolved refresh error also counts as synchronizing, not just an active probe or
     * refresh.
     */
    fun isSessionSynchronizing(): Boolean {
        val currentState = state()
        return sessionProbePending ||
            currentState.isLivePlaybackRefreshing ||
            currentState.livePlaybackRefreshError != null
    }

    private fun suspendForBackground() {
        // Clears isPlaybackActive first, which stops the heartbeat and, while connected, sends the
        // inactive heartbeat.
        onPlaybackChanged(false)
        if (state().loadState is RoomLoadState.Success) {
            stopHeartbeat(sendInactive = false)
            // Any refresh in progress is dropped, and playback stays disallowed until the
            // foreground refresh runs.
            reduceState {
                it.copy(
                    isLivePlaybackAllowed = false,
                    isLivePlaybackRefreshing = false,
                    livePlaybackRefreshError = null
                )
            }
        }
    }

    private fun isCurrentSessionProbe(expectedContext: LivePlaybackRoomContext): Boolean {
        return sessionProbePending &&
            state().connected &&
            state().loadState is RoomLoadState.Success &&
            roomContext() == expectedContext
    }

    /**
     * Clears only the job reference; sessionProbePending stays set.
     */
    private fun markSessionProbeFailed() {
        sessionProbeJob = null
        reduceState {
            it.copy(
                isLiveSessionInvalid = true,
                errorMessage = "直播场次校验失败，请重新连接"
            )
        }
    }

    private companion object {
        const val WATCH_HEARTBEAT_INTERVAL_MS = 15_000L
        const val SESSION_PROBE_RETRY_INTERVAL_MS = 3_000L
        const val SESSION_PROBE_MAX_ATTEMPTS = 3
    }
}
