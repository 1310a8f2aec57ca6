/*
 * Hosts one live room: it enters the room given by the route, reports the loaded room and session
 * upward, and turns each one-shot effect from the ViewModel into a navigation callback. Everything
 * is driven by the lifecycle-aware uiState of LiveRoomViewModel, and every user action returns to
 * it through sendEvent. LiveRoomSwipeHost hosts the room: a vertical swipe switches to the previous
 * or next room, and it draws the room videos through an optional native video layer, built only
 * when the Aliyun SDK is ready; LiveRoomContent draws the room UI over them. The player area,
 * shown without the native layer or in replay, picks one of four paths from the load state: the
 * replay player, an HTTP fallback player, or one of two error overlays. The native layer keeps a
 * per-room player manager whose frame identity and Deferred retries decide which status is
 * reported back.
 */
package com.garderex.userapp.ui.live

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.garderex.userapp.core.platform.AppLifecycle
import com.garderex.userapp.core.platform.AppLifecycleState
import com.garderex.userapp.core.platform.WeChatWebpageShare
import com.garderex.userapp.core.ui.theme.AppBorders
import com.garderex.userapp.core.ui.theme.AppShapes
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.domain.model.LiveRoom
import com.garderex.userapp.domain.model.livePlaybackUrls
import com.garderex.userapp.feature.live.LiveReplayPlayer
import com.garderex.userapp.feature.live.LiveRoomContent
import com.garderex.userapp.feature.live.LiveRoomEffect
import com.garderex.userapp.feature.live.LiveRoomEvent
import com.garderex.userapp.feature.live.LiveRoomPrewarmBackoff
import com.garderex.userapp.feature.live.LiveRoomState
import com.garderex.userapp.feature.live.LiveRoomSwipeHost
import com.garderex.userapp.feature.live.LiveRoomVideoSource
import com.garderex.userapp.feature.live.LiveRoomVideoStatus
import com.garderex.userapp.feature.live.LiveRoomViewModel
import com.garderex.userapp.feature.live.RoomLoadState
import com.garderex.userapp.feature.live.canSwipeRooms
import com.garderex.userapp.feature.live.continuesRoomVideoPreview
import com.garderex.userapp.feature.live.resolveRoomVideoSource
import com.garderex.userapp.feature.live.shouldPlayRoomVideo
import com.garderex.userapp.feature.materialtopup.MaterialTopUpCheckout
import com.garderex.userapp.service.live.AliPlayerManager
import com.garderex.userapp.service.live.AliyunLiveService
import com.garderex.userapp.ui.vm.appViewModelFactory
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 直播间页面。
 *
 * 进入路由指定的房间、向上层同步当前房间上下文、分发 ViewModel 的一次性效果，
 * 并按加载状态渲染原生直播视频层、回放播放器或 HTTP 兜底播放器。
 */
@Suppress("ktlint:standard:function-naming")
@Composable
fun LiveRoomScreen(
    roomId: Long,
    expectedSessionId: Long = 0,
    shareCode: String = "",
    onClose: () -> Unit,
    onOpenProductDetail: (linkId: Long, roomId: Long, sessionId: Long, shareCode: String) -> Unit,
    onOpenMallOrders: () -> Unit,
    onOpenGoldBarMall: () -> Unit,
    onOpenCart: (Long, Long?) -> Unit,
    onOpenOrderConfirm: (String, Long, Long?) -> Unit,
    onMaterialTopUpSuccess: (MaterialTopUpCheckout, (Double) -> Unit) -> Unit,
    onRequireRealName: () -> Unit,
    onOpenAnchorProfile: (Long) -> Unit,
    onOpenCustomerService: () -> Unit,
    onRoomContextChanged: (Long, Long) -> Unit,
    viewModel: LiveRoomViewModel = viewModel(factory = appViewModelFactory()),
) {
    // The state is collected with the lifecycle, while the app-wide foreground and background
    // state is collected separately and gates every player below.
    val stateHolder = viewModel.uiState.collectAsStateWithLifecycle()
    val state by stateHolder
    val context = LocalContext.current
    val appLifecycleState by AppLifecycle.state.collectAsState()
    // A single backoff instance is kept for the screen's whole composition and is shared by every
    // native video layer it renders, so prewarm retry timing carries across pages.
    val prewarmBackoff = remember { LiveRoomPrewarmBackoff() }
    val scope = rememberCoroutineScope()
    // LiveRoomContent fills this slot through onRegisterBackHandler. The system back handler is
    // enabled only while the slot is non-null, so with nothing registered, back falls through to
    // the default behaviour.
    val backHandler = remember { mutableStateOf<(() -> Unit)?>(null) }
    BackHandler(
        enabled = backHandler.value != null,
    ) { backHandler.value?.invoke() }

    // This is keyed on all three route arguments, so a change to any of them sends EnterRouteRoom
    // again for the new target.
    LaunchedEffect(roomId, expectedSessionId, shareCode) {
        viewModel.sendEvent(LiveRoomEvent.EnterRouteRoom(roomId, expectedSessionId, shareCode))
    }

    val currentRoom = state.room
    val loadState = state.loadState
    // The effect restarts when the room id, its session or the load state changes. It skips
    // Loading and Error so the parent never gets a context from a room that isn't settled, and it
    // ignores a room whose id is 0 or less.
    LaunchedEffect(currentRoom?.id, currentRoom?.currentSessionId, loadState) {
        if (state.loadState is RoomLoadState.Loading || state.loadState is RoomLoadState.Error) {
            return@LaunchedEffect
        }
        val room = state.room ?: return@LaunchedEffect
        if (room.id > 0L) onRoomContextChanged(room.id, room.currentSessionId)
    }

    // Effects are collected once per ViewModel instance. For the material top-up case, the parent
    // gets a callback that reports the new balance of the paid metal back to the ViewModel.
    LaunchedEffect(viewModel) {
        viewModel.effect.collect(
            LiveRoomEffectCollector(
                onOpenAnchorProfile, onOpenProductDetail, onOpenMallOrders, onOpenGoldBarMall, onOpenCart,
                onOpenOrderConfirm, onMaterialTopUpSuccess, onRequireRealName, onOpenCustomerService, viewModel,
            ),
        )
    }

    // Leave is sent when this screen leaves composition, or before the effect restarts for a
    // different ViewModel.
    DisposableEffect(viewModel) {
        LeaveOnDispose(viewModel)
    }

    // 原生直播层仅在阿里云 SDK 就绪时提供
    val liveOverlay: (@Composable (LiveRoom, Boolean, Boolean, (LiveRoomVideoStatus) -> Unit) -> Unit)? =
        if (AliyunLiveService.isSdkReady()) {
            { room, isCurrent, playWhenReady, onVideoStatus ->
                LiveRoomNativeVideo(
                    room = room,
                    state = state,
                    isCurrent = isCurrent,
                    playWhenReady = playWhenReady,
                    foreground = appLifecycleState != AppLifecycleState.BACKGROUND,
                    onEvent = viewModel::sendEvent,
                    onVideoStatus = onVideoStatus,
                    prewarmBackoff = prewarmBackoff,
                )
            }
        } else {
            null
        }

    // The player area; which player appears depends only on loadState and the URLs available. The
    // swipe host shows it when it has no native layer to draw the room videos with, or in replay.
    val playerArea: @Composable () -> Unit = {
        val replayUrl = state.replayUrl
        val room = state.room
        // Replay needs a non-blank URL. A Replay state with a blank URL fails both branches, so no
        // player is drawn.
        if (state.loadState is RoomLoadState.Replay && replayUrl.isNotBlank()) {
            // Both callbacks pass the replay revision read at composition, which tags each report
            // with the playback attempt it belongs to.
            val replayPlaybackRevision = state.replayPlaybackRevision
            LiveReplayPlayer(
                url = replayUrl,
                isPlaying = appLifecycleState != AppLifecycleState.BACKGROUND,
                playbackRevision = state.replayPlaybackRevision,
                isRefreshing = state.isReplayRefreshing,
                onPlaybackStarted = { viewModel.sendEvent(LiveRoomEvent.ReplayPlaybackStarted(replayPlaybackRevision)) },
                onPlaybackExhausted = {
                    viewModel.sendEvent(LiveRoomEvent.ReplayPlaybackCandidatesExhausted(replayPlaybackRevision))
                },
                onRetry = { viewModel.sendEvent(LiveRoomEvent.RetryReplay) },
                modifier = Modifier.fillMaxSize(),
            )
        } else if (room != null && state.loadState is RoomLoadState.Success) {
            // Live video plays only while the app isn't in the background and the ViewModel allows
            // live playback.
            val shouldPlayLive = appLifecycleState != AppLifecycleState.BACKGROUND && state.isLivePlaybackAllowed
            // With no live URL at all, the fallback routine is launched again whenever the room,
            // session, revision or permission changes, and a retry overlay is shown meanwhile.
            if (room.livePlaybackUrls().isEmpty()) {
                LaunchedEffect(room.id, room.currentSessionId, state.livePlaybackRevision, state.isLivePlaybackAllowed) {
                    checkLivePlaybackExhausted(viewModel, stateHolder)
                }
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
                    LivePlayerErrorOverlay(
                        message = "暂无可用直播地址，请重试",
                        onRetry = { viewModel.sendEvent(LiveRoomEvent.RetryLivePlayback) },
                        modifier = Modifier.align(Alignment.Center),
                    )
                }
            } else {
                val httpUrls = room.livePlaybackUrls(false).filter {
                    it.startsWith("http://", ignoreCase = true) ||
                        it.startsWith("https://", ignoreCase = true)
                }
                if (httpUrls.isNotEmpty()) {
                    // Keying on room, session and revision throws away the fallback player's
                    // internal state, so each new attempt starts from the first candidate URL.
                    key(room.id, room.currentSessionId, state.livePlaybackRevision) {
                        val livePlaybackRevision = state.livePlaybackRevision
                        LiveFallbackPlayer(
                            playbackUrls = httpUrls,
                            isPlaying = shouldPlayLive,
                            onPlaybackStateChanged = { viewModel.sendEvent(LiveRoomEvent.PlaybackChanged(it)) },
                            onPlaybackExhausted = {
                                viewModel.sendEvent(LiveRoomEvent.LivePlaybackCandidatesExhausted(livePlaybackRevision))
                            },
                            onPlaybackRetry = { viewModel.sendEvent(LiveRoomEvent.RetryLivePlayback) },
                            modifier = Modifier.fillMaxSize(),
                        )
                    }
                } else {
                    // The stream has URLs, but none of them is http or https.
                    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
                        LivePlayerErrorOverlay(
                            message = "当前直播流需 RTS 播放器",
                            onRetry = { viewModel.sendEvent(LiveRoomEvent.RetryLivePlayback) },
                            modifier = Modifier.align(Alignment.Center),
                        )
                    }
                }
            }
        }
    }

    // The room swipes up to the next room and down to the previous one; the host draws the room
    // videos through the native layer and the room UI slides with the drag.
    LiveRoomSwipeHost(
        state = state,
        enabled = state.canSwipeRooms,
        onEvent = viewModel::sendEvent,
        modifier = Modifier.fillMaxSize(),
        videoContent = playerArea,
        roomVideoContent = liveOverlay,
    ) { gestureModifier, contentModifier, _, video ->
        LiveRoomContent(
            state = state,
            onEvent = viewModel::sendEvent,
            onClose = onClose,
            onCopyCode = { code -> copyToClipboard(context, code) },
            onShareWeChat = { share ->
                scope.launch {
                    shareWebpageAndReport(
                        WeChatWebpageShare(share.title, share.shareText, share.shareUrl, share.coverImg),
                        viewModel,
                    )
                }
            },
            onRegisterBackHandler = { backHandler.value = it },
            modifier = Modifier.fillMaxSize().then(gestureModifier).then(contentModifier),
            content = video,
        )
    }
}

/**
 * 基于 [AliPlayerManager] 的原生直播视频层。
 *
 * 非当前页（[isCurrent] = false）作为预热播放；首帧状态通过 [onVideoStatus] 回报，
 * 当前房间的播放状态与候选地址耗尽通过 [onEvent] 上报。
 */
@Suppress("ktlint:standard:function-naming")
@Composable
private fun LiveRoomNativeVideo(
    room: LiveRoom,
    state: LiveRoomState,
    isCurrent: Boolean,
    playWhenReady: Boolean,
    foreground: Boolean,
    onEvent: (LiveRoomEvent) -> Unit,
    onVideoStatus: (LiveRoomVideoStatus) -> Unit,
    prewarmBackoff: LiveRoomPrewarmBackoff,
) {
    // The manager is remembered per room and session and receives the screen-wide backoff, so a
    // session change gets a fresh manager.
    val manager = rememberAliPlayerManager(room.id, room.currentSessionId, prewarmBackoff)
    // SideEffect runs after every successful composition, so the manager's prewarming flag always
    // matches the latest isCurrent value.
    SideEffect { manager.isPrewarming = !isCurrent }
    val playerState by manager.state.collectAsStateWithLifecycle()
    val visibleFrameIdentity by manager.visibleFrameIdentity.collectAsStateWithLifecycle()
    val currentOnVideoStatus by rememberUpdatedState(onVideoStatus)
    // A room is active only when it is the current page, the load succeeded, and the loaded room
    // matches this layer's room. A neighbouring prewarm page is never active.
    val isActiveRoom = isCurrent &&
        state.loadState is RoomLoadState.Success &&
        state.room?.id == room.id
    val livePlaybackAllowed = isActiveRoom && state.isLivePlaybackAllowed
    val shouldPlay = playWhenReady && state.shouldPlayRoomVideo(room, isCurrent, foreground)
    // Non-current pages use revision 0, so revision bumps from the ViewModel don't change their
    // candidates, frame identity or player retry key.
    val livePlaybackRevision = if (isCurrent) state.livePlaybackRevision else 0L
    // The source object is kept for the life of this layer and passed to resolveRoomVideoSource on
    // every recomposition.
    val urlSource = remember { LiveRoomVideoSource() }
    val playbackCandidates = state.resolveRoomVideoSource(
        source = urlSource,
        room = room,
        isCurrent = isCurrent,
        revision = livePlaybackRevision,
    )
    // 帧身份随 session、候选地址与播放版本重建；旧身份的首帧不会被当作当前画面就绪。
    val playbackFrameIdentity = remember(room.currentSessionId, playbackCandidates, livePlaybackRevision) { Any() }
    // Identity is compared by reference. If the candidate list changes, a new token is created,
    // and firstFrameReady stays false until the manager reports a frame for exactly that token.
    val firstFrameReady = visibleFrameIdentity === playbackFrameIdentity

    // 播放器停在 Deferred 且帧身份仍一致时重试预热；非当前页先按退避时间等待。
    LaunchedEffect(manager, isCurrent, shouldPlay, playerState, playbackFrameIdentity) {
        // The retry also requires the manager to still hold this composition's token, so a
        // Deferred state left over from an older identity is not retried.
        if (shouldPlay && playerState is AliPlayerManager.PlayerState.Deferred &&
            manager.playbackFrameIdentity === playbackFrameIdentity
        ) {
            // If any key changes during this delay, the effect is cancelled and the stale retry
            // never runs. The current page retries immediately.
            if (!isCurrent) delay(manager.prewarmRetryDelayMs())
            manager.retryDeferredPrewarm()
        }
    }

    // Error or empty candidates always map to Failed. Deferred maps to Loading on the active room
    // but Failed on a prewarm page, and Ready requires the matching first frame.
    LaunchedEffect(firstFrameReady, playerState, playbackCandidates, isActiveRoom) {
        val status = when {
            playerState is AliPlayerManager.PlayerState.Error || playbackCandidates.isEmpty() -> LiveRoomVideoStatus.Failed
            playerState is AliPlayerManager.PlayerState.Deferred ->
                if (isActiveRoom) LiveRoomVideoStatus.Loading else LiveRoomVideoStatus.Failed
            firstFrameReady -> LiveRoomVideoStatus.Ready
            else -> LiveRoomVideoStatus.Loading
        }
        // rememberUpdatedState makes the effect call the newest callback without restarting when
        // the caller passes a new lambda.
        currentOnVideoStatus(status)
    }

    // 记录当前播放身份下是否已进入过 Playing；之后只在 Buffering 时再显示加载圈。
    val everShown = remember(room.currentSessionId, playbackCandidates, livePlaybackRevision) {
        mutableStateOf(false)
    }
    // Only the active room reports playback. PlaybackChanged is true only when playback is both
    // allowed and Playing, and an Error while allowed is reported as exhausted candidates for this
    // revision.
    LaunchedEffect(playerState, livePlaybackAllowed, isActiveRoom, livePlaybackRevision, room.currentSessionId) {
        val isPlaying = playerState is AliPlayerManager.PlayerState.Playing
        if (isPlaying) everShown.value = true
        if (isActiveRoom) {
            onEvent(LiveRoomEvent.PlaybackChanged(livePlaybackAllowed && isPlaying))
            if (livePlaybackAllowed && playerState is AliPlayerManager.PlayerState.Error) {
                onEvent(LiveRoomEvent.LivePlaybackCandidatesExhausted(livePlaybackRevision))
            }
        }
    }
    // No spinner appears on inactive pages, except on the current page while
    // continuesRoomVideoPreview holds. The active room also shows none once it fails. After a
    // first Playing, the spinner returns only during Buffering.
    val showSpinner =
        when {
            !isActiveRoom && (!isCurrent || !state.continuesRoomVideoPreview) -> false
            isActiveRoom &&
                (playerState is AliPlayerManager.PlayerState.Error || playbackCandidates.isEmpty()) -> false
            everShown.value && playerState !is AliPlayerManager.PlayerState.Buffering -> false
            else -> true
        }

    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        if (playbackCandidates.isNotEmpty()) {
            // 按 session 重建播放器视图。
            key(room.currentSessionId) {
                // Audio is suppressed whenever live playback isn't allowed, which includes every
                // non-active page. The frame token lets the manager attribute first frames to this
                // identity.
                AliPlayerView(
                    manager = manager, playbackUrls = playbackCandidates, playbackRevision = livePlaybackRevision,
                    isPlaying = shouldPlay, isMuted = !livePlaybackAllowed,
                    playbackFrameIdentity = playbackFrameIdentity,
                    modifier = Modifier.fillMaxSize(),
                )
            }
        } else if (livePlaybackAllowed) {
            // This fires once per room and revision, when an allowed room resolves to no
            // candidates.
            LaunchedEffect(room.id, livePlaybackRevision) {
                onEvent(LiveRoomEvent.LivePlaybackCandidatesExhausted(livePlaybackRevision))
            }
        }

        if (showSpinner) {
            CircularProgressIndicator(
                modifier = Modifier.align(Alignment.Center),
                color = Color.White,
                strokeWidth = AppBorders.progress,
            )
        }
    }
}

/**
 * Shows a centred message above a pill-shaped retry button. Both callers in this screen pass their
 * own message, so the default text appears only for other callers.
 */
@Suppress("ktlint:standard:function-naming")
@Composable
private fun LivePlayerErrorOverlay(
    message: String = "直播加载失败，请检查网络后重试",
    onRetry: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier.padding(horizontal = AppSpacing.spacious),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = message,
            color = Color.White,
        )
        Spacer(Modifier.height(AppSpacing.medium))
        Button(
            onClick = onRetry,
            shape = AppShapes.pill,
            colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFFFE079), contentColor = Color(0xFF7A4E00)),
        ) {
            Text(text = "重试")
        }
    }
}

/**
 * Returns without copying when the clipboard service isn't available as a ClipboardManager;
 * otherwise the text is set as plain text with the label "live_share".
 */
private fun copyToClipboard(context: Context, text: String) {
    val manager = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager ?: return
    manager.setPrimaryClip(ClipData.newPlainText("live_share", text))
}
