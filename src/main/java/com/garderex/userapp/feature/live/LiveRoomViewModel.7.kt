/*
 * Drives a live room screen's move from an ended broadcast into replay playback and back.
 * startReplay works only from Ended and tears down all live-side work before switching to Replay.
 * retryReplay and autoRefreshExhaustedReplay refresh the room snapshot in the background while in
 * Replay. exitReplay returns to Ended and resumes passive polling. The room id, transition id,
 * refresh revision and the once-per-start flag are shared across these calls.
 */
package com.garderex.userapp.feature.live

import com.garderex.userapp.core.mvi.MviViewModel
import com.garderex.userapp.core.platform.AppLifecycleState
import com.garderex.userapp.domain.repository.LiveChatWebSocket
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.StateFlow

class LiveRoomViewModel(
    private val liveRoomRepository: LiveRoomRepository,
    private val shopMallRepository: ShopMallRepository,
    private val webSocket: LiveChatWebSocket,
    private val sendLiveBehaviorUseCase: SendLiveBehaviorUseCase,
    private val mediaPlaybackController: MediaPlaybackController,
    private val shareEntryHandler: ShareEntryHandler,
    private val appPermissionsController: AppPermissionsController,
    private val playbackEnvironment: PlaybackEnvironment,
    private val appBuildInfo: AppBuildInfo,
    private val lifecycleState: StateFlow<AppLifecycleState>,
    private val systemCapabilities: PlatformSystemCapabilities,
    private val deviceInfoProvider: PlatformDeviceInfoProvider,
    private val eventClockHealth: PlatformEventClockHealth,
    private val versionedHttpClientFactory: PlatformVersionedHttpClientFactory,
    dispatchers: CoroutineDispatchers
) : MviViewModel<LiveRoomState, LiveRoomEvent, LiveRoomEffect>(dispatchers) {

    /**
     * Must be declared before previewLoader, because Kotlin runs property initializers in order
     * and the loader takes this coordinator as a dependency.
     */
    private val playbackSessionCoordinator =
        LivePlaybackSessionCoordinator(
            repository = liveRoomRepository,
            sendBehavior = sendLiveBehaviorUseCase,
            systemCapabilities = systemCapabilities,
            deviceInfoProvider = deviceInfoProvider,
        )
    private val previewLoader: LiveRoomPreviewLoader = LiveRoomPreviewLoader(
        liveRoomRepository = liveRoomRepository,
        playbackSessionCoordinator = playbackSessionCoordinator,
        scope = viewModelScope,
        dispatchers = dispatchers,
    )
    /**
     * Zero means no room is set, and retryReplay does nothing until it is positive.
     */
    private var currentRoomId: Long = 0
    private var passiveRoomPollJob: Job? = null
    private var replayRefreshJob: Job? = null
    /**
     * Bumped on every retry and handed to the snapshot refresh, so the first retry carries 1 and
     * the next carries 2.
     */
    private var replayRefreshRevision: Long = 0L
    private var roomTransitionId: Long = 0L
    /**
     * Limits the automatic refresh to once per replay start; both startReplay and exitReplay clear
     * it.
     */
    private var replayRefreshConsumedSinceLastStart = false

    private fun startReplay() {
        if (currentState.loadState !is RoomLoadState.Ended) return
        // A blank replay URL only sets an error message and leaves the room in Ended with nothing
        // torn down.
        if (currentState.replayUrl.isBlank()) {
            updateState {
                it.copy(
                    errorMessage = "回放尚未生成",
                )
            }
            return
        }
        // Stops every live-side task before entering replay: preview, passive polling, any pending
        // replay refresh, realtime retry, goods and share requests, message backfill, heartbeat,
        // session probe and the chat socket.
        previewLoader.cancel()
        passiveRoomPollJob?.cancel()
        passiveRoomPollJob = null
        invalidateReplayRefresh()
        replayRefreshConsumedSinceLastStart = false
        invalidateRealtimeRetry()
        invalidateGoodsRequests()
        invalidateShareRequest()
        cancelPendingMessageBackfill()
        playbackSessionCoordinator.stopHeartbeat(retellDuration = true)
        playbackSessionCoordinator.cancelSessionProbe()
        webSocket.disconnect()
        // Clears the live stream fields and leaves replayPlaying false, so replay begins in a
        // not-playing state.
        updateState {
            it.copy(
                loadState = RoomLoadState.Replay,
                replayPlaying = false,
                realtimePreparing = false,
                realtimeConnected = false,
                streamUrl = null,
                fallbackStreamUrl = null,
                selectedPlaybackQuality = null,
                isReplayRefreshing = false,
                systemInteracting = false,
                passiveRoomPolling = false,
                streamLost = false,
                wishLoading = false,
            )
        }
    }

    private fun retryReplay() {
        val current = currentState
        // Ignored outside Replay or while a refresh is already running, so refreshes never
        // overlap.
        if (current.loadState !is RoomLoadState.Replay || current.isReplayRefreshing) return
        val roomId = currentRoomId.takeIf { it > 0L } ?: return
        // The transition id and the revision are read before the launch, so the coroutine carries
        // the values from this call.
        val transitionId = roomTransitionId
        replayRefreshJob?.cancel()
        replayRefreshRevision += 1L
        val replayRevision = replayRefreshRevision
        updateState { it.copy(isReplayRefreshing = true, errorMessage = null) }
        replayRefreshJob = launch(dispatchers.io) {
            refreshRoomSnapshot(roomId, transitionId, replayRevision)
        }
    }

    /** Refreshes the replay at most once per replay start when playback of the current revision is exhausted. */
    private fun autoRefreshExhaustedReplay(playbackRevision: Long) {
        val current = currentState
        // Skips a stale playback revision, a blank URL, a refresh already in flight, a
        // backgrounded app, and a refresh already used since the last start.
        if (
            current.loadState !is RoomLoadState.Replay ||
            playbackRevision != current.replayPlaybackRevision ||
            current.replayUrl.isBlank() ||
            current.isReplayRefreshing ||
            lifecycleState.value == AppLifecycleState.BACKGROUND ||
            replayRefreshConsumedSinceLastStart
        ) {
            return
        }
        // Set before retryReplay runs, so an attempt that retryReplay rejects, for example when
        // the room id is 0, still uses up the one automatic refresh.
        replayRefreshConsumedSinceLastStart = true
        retryReplay()
    }

    private fun exitReplay() {
        if (currentState.loadState !is RoomLoadState.Replay) return
        invalidateReplayRefresh()
        replayRefreshConsumedSinceLastStart = false
        updateState {
            it.copy(
                loadState = RoomLoadState.Ended,
                isReplayRefreshing = false,
            )
        }
        // Polling restarts with the current room and transition ids.
        startPassiveRoomPolling(currentRoomId, roomTransitionId)
    }

}
