/*
 * Drives one Aliyun AliPlayer for a live stream, working through a list of candidate URLs and
 * publishing progress as a PlayerState flow. play() cleans the URLs and, unless prewarm backoff
 * defers it, calls playCurrentUrl. That method mints a fresh attempt key, arms the first-frame
 * timeout and swaps in a new player whose listeners ignore callbacks from any older player.
 * Errors, stream completion and timeouts all go through failCurrentAttempt, which records prewarm
 * failures and then either moves to the next URL or publishes Error. The bound TextureView
 * supplies the Surface given to each new player, and release() resets everything to Idle.
 */
package com.garderex.userapp.service.live

import android.content.Context
import android.graphics.SurfaceTexture
import android.os.Handler
import android.os.Looper
import android.view.Surface
import android.view.TextureView
import com.aliyun.player.AliPlayer
import com.aliyun.player.AliPlayerFactory
import com.aliyun.player.IPlayer
import com.aliyun.player.source.UrlSource
import com.garderex.userapp.core.platform.PLAYBACK_FIRST_FRAME_TIMEOUT_MS
import com.garderex.userapp.core.platform.PLAYBACK_REBUFFER_TIMEOUT_MS
import com.garderex.userapp.core.platform.PlaybackAttemptGuard
import com.garderex.userapp.core.platform.PlaybackTimeoutGuard
import com.garderex.userapp.core.platform.PlaybackTimeoutPhase
import com.garderex.userapp.core.platform.PlaybackTimeoutToken
import com.garderex.userapp.core.util.AppLog
import com.garderex.userapp.core.util.toSafeUserMessage
import com.garderex.userapp.feature.live.LiveRoomPrewarmBackoff
import kotlinx.coroutines.flow.asStateFlow

/**
 * 阿里云播放器管理类。
 * 封装 [AliPlayer] 的初始化、生命周期管理和状态流转。
 */
class AliPlayerManager internal constructor(
    private val context: Context,
    private val prewarmBackoff: LiveRoomPrewarmBackoff = LiveRoomPrewarmBackoff()
) : LivePlayerController {

    /**
     * 播放器状态。
     */
    sealed interface PlayerState {
        data object Idle : PlayerState
        data object Loading : PlayerState
        data object Playing : PlayerState
        data object Paused : PlayerState
        data object Buffering : PlayerState
        data object Ended : PlayerState
        /**
         * Codes set here: -1 for no URL, an unbound view, a start exception or a missing SDK code;
         * -2 for stream completion; -3 for a first-frame timeout; -4 for a rebuffer timeout;
         * otherwise the SDK error code.
         */
        data class Error(val code: Int, val msg: String) : PlayerState
        /**
         * Set only by play() while prewarming with backoff time left; retryDeferredPrewarm leaves
         * this state by starting playback.
         */
        data object Deferred : PlayerState
    }

    private val _state = kotlinx.coroutines.flow.MutableStateFlow<PlayerState>(PlayerState.Idle)
    val state = _state.asStateFlow()

    private var player: AliPlayer? = null
    private var currentSurface: android.view.Surface? = null
    private var boundTextureView: TextureView? = null

    /**
     * Holds the trimmed, non-blank, de-duplicated list, and currentUrlIndex points into it;
     * tryNextUrl advances the index and retry resets it.
     */
    private var playbackUrls: List<String> = emptyList()
    private var currentUrlIndex = 0

    internal var roomId: Long = 0L
    internal var sessionId: Long = 0L
    internal var isPrewarming = false
    private var muted = false
    /**
     * This is the requested intent, not the actual state: callbacks read it to choose between
     * start/Playing and pause/Paused, and timeouts fail the attempt only while it is true.
     */
    private var shouldPlay = true
    /**
     * Reset at each attempt start; it gates frame publishing, the move to Playing in onLoadingEnd
     * and prewarm failure recording.
     */
    private var hasRenderedFirstFrame = false
    /**
     * Limits backoff records per play(): with 3 URLs all failing while prewarming, index 0 records
     * (flag false), index 1 is skipped, and index 2 records again because 2 >= lastIndex.
     */
    private var prewarmFailureRecorded = false
    private var playbackAttemptSequence = 0L
    /**
     * Prefixing the sequence keeps keys unique even for the same index and URL; the third attempt
     * on the second URL gets a key starting with "3:1:".
     */
    private var currentAttemptKey: String = ""
    private val attemptGuard = PlaybackAttemptGuard()
    private val timeoutGuard = PlaybackTimeoutGuard()
    /**
     * Timeouts are posted on the main looper, and release() drops every pending post.
     */
    private val timeoutHandler = Handler(Looper.getMainLooper())

    private val _visibleFrameIdentity = kotlinx.coroutines.flow.MutableStateFlow<Any?>(null)
    internal val visibleFrameIdentity = _visibleFrameIdentity.asStateFlow()

    /**
     * Calls release() first, so binding clears the URLs and the player, and play() must follow. A
     * texture that becomes available later is wrapped in the listener and handed to any existing
     * player.
     */
    override fun bind(textureView: TextureView) {
        release()
        this.boundTextureView = textureView
        textureView.surfaceTextureListener = object : TextureView.SurfaceTextureListener {
            override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
                // Releases the previous wrapper before a new texture replaces it, so the old
                // Surface is not left open.
                currentSurface?.release()
                currentSurface = Surface(surface)
                player?.setSurface(currentSurface)
            }

            override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {
                player?.surfaceChanged()
            }

            override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
                _visibleFrameIdentity.value = null
                player?.setSurface(null)
                currentSurface?.release()
                currentSurface = null
                // Returning true lets the TextureView release the SurfaceTexture itself.
                return true
            }

            override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {
                if (hasRenderedFirstFrame && currentSurface?.isValid == true) {
                    _visibleFrameIdentity.value = playbackFrameIdentity
                }
            }
        }
        // An already-available texture never triggers onSurfaceTextureAvailable, so it is wrapped
        // here; the next player receives it in replacePlayerForCurrentAttempt.
        if (textureView.isAvailable) {
            textureView.surfaceTexture?.let {
                currentSurface = Surface(it)
            }
        }
    }

    internal var playbackFrameIdentity: Any? = null

    /**
     * Every listener captures newPlayer and checks acceptCallback, so callbacks still arriving
     * from a replaced player change nothing.
     */
    private fun createPlayerForCurrentAttempt(): AliPlayer {
        val newPlayer = AliPlayerFactory.createAliPlayer(context)
        newPlayer.setAutoPlay(false)
        newPlayer.setMute(muted)
        newPlayer.setScaleMode(IPlayer.ScaleMode.SCALE_ASPECT_FILL)
        newPlayer.enableHardwareDecoder(true)

        newPlayer.setOnPreparedListener {
            if (!acceptCallback(newPlayer)) return@setOnPreparedListener
            // Autoplay is off, so this decides whether to start; the state stays Loading until the
            // first rendered frame reports Playing.
            if (shouldPlay) {
                newPlayer.start()
                _state.value = PlayerState.Loading
            } else {
                _state.value = PlayerState.Paused
            }
        }

        newPlayer.setOnRenderingStartListener {
            if (!acceptCallback(newPlayer)) return@setOnRenderingStartListener
            hasRenderedFirstFrame = true
            prewarmBackoff.recordSuccess(roomId, sessionId)
            timeoutGuard.firstFrameRendered(currentAttemptKey)
            if (shouldPlay) {
                timeoutGuard.playbackStarted(currentAttemptKey)
                _state.value = PlayerState.Playing
            } else {
                // If pause() came before the first frame, the frame is still recorded, but the
                // player is paused and the state stays Paused.
                newPlayer.pause()
                _state.value = PlayerState.Paused
            }
        }

        newPlayer.setOnErrorListener { errorInfo ->
            if (!acceptCallback(newPlayer)) return@setOnErrorListener
            failCurrentAttempt(errorInfo?.code?.value ?: -1, errorInfo?.msg ?: "播放错误")
        }

        newPlayer.setOnCompletionListener {
            if (!acceptCallback(newPlayer)) return@setOnCompletionListener
            // The end of a live stream counts as a failure, so the next URL is tried.
            failCurrentAttempt(-2, "播放流已结束")
        }

        newPlayer.setOnLoadingStatusListener(object : IPlayer.OnLoadingStatusListener {
            override fun onLoadingBegin() {
                if (!acceptCallback(newPlayer)) return
                _state.value = if (shouldPlay) PlayerState.Buffering else PlayerState.Paused
                if (shouldPlay) {
                    // A token is scheduled only when bufferingStarted returns one, and its phase
                    // picks the delay.
                    timeoutGuard.bufferingStarted(currentAttemptKey)?.let { schedulePlaybackTimeout(it) }
                }
            }

            override fun onLoadingProgress(percent: Int, kbps: Float) {
            }

            override fun onLoadingEnd() {
                if (!acceptCallback(newPlayer)) return
                // Playing needs a frame already rendered; before that, buffering ending returns
                // the state to Loading.
                if (hasRenderedFirstFrame && shouldPlay) {
                    timeoutGuard.playbackStarted(currentAttemptKey)
                    _state.value = PlayerState.Playing
                } else if (shouldPlay) {
                    _state.value = PlayerState.Loading
                } else {
                    _state.value = PlayerState.Paused
                }
            }
        })

        newPlayer.setOnStateChangedListener { newState ->
            if (!acceptCallback(newPlayer)) return@setOnStateChangedListener
            if (shouldReportPlaybackStarted(newState, shouldPlay, hasRenderedFirstFrame)) {
                timeoutGuard.playbackStarted(currentAttemptKey)
                _state.value = PlayerState.Playing
            }
        }

        return newPlayer
    }

    private fun acceptCallback(callbackPlayer: AliPlayer): Boolean =
        isCurrentPlayerCallback(player, callbackPlayer)

    private fun replacePlayerForCurrentAttempt(): AliPlayer {
        // releaseActivePlayer clears player before the new one is created, so late callbacks from
        // the old instance fail acceptCallback.
        releaseActivePlayer()
        return createPlayerForCurrentAttempt().also {
            player = it
            it.setSurface(currentSurface)
        }
    }

    private fun releaseActivePlayer() {
        player?.let { old ->
            player = null
            // If releaseAsync throws, a synchronous release is tried; both failures are only
            // logged.
            runCatching { old.releaseAsync() }.onFailure {
                AppLog.e(TAG, "异步释放播放器失败，尝试同步释放", it)
                runCatching { old.release() }.onFailure { error ->
                    AppLog.e(TAG, "释放播放器失败", error)
                }
            }
        }
    }

    override fun setMuted(muted: Boolean) {
        this.muted = muted
        player?.setMute(muted)
    }

    override fun play(playbackUrls: List<String>, playWhenReady: Boolean) {
        this.shouldPlay = playWhenReady
        // For example, [" a ", "", "a", "b"] becomes ["a", "b"].
        this.playbackUrls = playbackUrls.map { it.trim() }.filter { it.isNotBlank() }.distinct()
        currentUrlIndex = 0
        prewarmFailureRecorded = false
        if (this.playbackUrls.isEmpty()) {
            _state.value = PlayerState.Error(-1, "无可用播放地址")
            return
        }
        // Backoff blocks only prewarm starts; ordinary playback ignores the remaining time.
        val remainingMs = prewarmBackoff.remainingMs(roomId, sessionId)
        if (isPrewarming && remainingMs > 0) {
            _state.value = PlayerState.Deferred
            return
        }
        playCurrentUrl()
    }

    internal fun prewarmRetryDelayMs(): Long = prewarmBackoff.remainingMs(roomId, sessionId)

    internal fun retryDeferredPrewarm() {
        // Restarts at the current index only while still Deferred and still asked to play.
        if (_state.value is PlayerState.Deferred && shouldPlay && (!isPrewarming || prewarmRetryDelayMs() <= 0L)) {
            prewarmFailureRecorded = false
            playCurrentUrl()
        }
    }

    private fun playCurrentUrl() {
        // An index past the end returns without changing the state.
        val url = playbackUrls.getOrNull(currentUrlIndex) ?: return
        if (boundTextureView == null) {
            _state.value = PlayerState.Error(-1, "播放器未就绪")
            return
        }
        // The new key is activated on both guards before the player is replaced, so callbacks and
        // timers from this attempt are checked against it. When not playing, the timeout is paused
        // until resume().
        playbackAttemptSequence += 1L
        currentAttemptKey = "$playbackAttemptSequence:$currentUrlIndex:$url"
        attemptGuard.activate(currentAttemptKey)
        val firstFrameToken = timeoutGuard.activate(currentAttemptKey)
        if (shouldPlay) schedulePlaybackTimeout(firstFrameToken) else timeoutGuard.pause(currentAttemptKey)
        hasRenderedFirstFrame = false
        _visibleFrameIdentity.value = null
        _state.value = PlayerState.Loading
        try {
            // Exceptions from creating or preparing the player take the same failover path as SDK
            // errors.
            val activePlayer = replacePlayerForCurrentAttempt()
            activePlayer.setAutoPlay(false)
            val urlSource = UrlSource().apply { uri = url }
            activePlayer.setDataSource(urlSource)
            activePlayer.prepare()
        } catch (e: Exception) {
            AppLog.e(TAG, "启动直播播放失败", e)
            failCurrentAttempt(-1, e.message.toSafeUserMessage("播放失败"))
        }
    }

    private fun schedulePlaybackTimeout(token: PlaybackTimeoutToken) {
        // A stall after frames have rendered gets the longer 20 s; the first frame gets 15 s.
        val delayMs = when (token.phase) {
            PlaybackTimeoutPhase.FIRST_FRAME -> PLAYBACK_FIRST_FRAME_TIMEOUT_MS
            PlaybackTimeoutPhase.REBUFFER -> PLAYBACK_REBUFFER_TIMEOUT_MS
        }
        timeoutHandler.postDelayed({
            // When consumeTimeout returns false, for example for a token from a replaced attempt,
            // the timer does nothing.
            if (shouldPlay && timeoutGuard.consumeTimeout(token)) {
                failCurrentAttempt(
                    code = if (token.phase == PlaybackTimeoutPhase.FIRST_FRAME) -3 else -4,
                    message = if (token.phase == PlaybackTimeoutPhase.FIRST_FRAME) "首帧加载超时" else "持续缓冲超时"
                )
            }
        }, delayMs)
    }

    private fun failCurrentAttempt(code: Int, message: String) {
        // A second error, completion or timeout for the same key returns here once consumeTerminal
        // reports false.
        if (!attemptGuard.consumeTerminal(currentAttemptKey)) return
        if (isPrewarming && !hasRenderedFirstFrame && (!prewarmFailureRecorded || currentUrlIndex >= playbackUrls.lastIndex)) {
            prewarmFailureRecorded = true
            prewarmBackoff.recordFailure(roomId, sessionId)
        }
        timeoutGuard.invalidate(currentAttemptKey)
        if (!tryNextUrl()) {
            // Failures are not logged while prewarming; Error is published either way.
            if (!isPrewarming) AppLog.e(TAG, "直播播放失败: code=$code")
            _state.value = PlayerState.Error(code, message)
        }
    }

    private fun tryNextUrl(): Boolean {
        // With 2 URLs lastIndex is 1, so index 0 advances and index 1 stops; an empty list has
        // lastIndex -1 and returns false.
        if (currentUrlIndex >= playbackUrls.lastIndex) return false
        currentUrlIndex++
        playCurrentUrl()
        return true
    }

    /**
     * 重试播放（从第一个 URL 重新开始）。
     */
    fun retry() {
        // Does not reset shouldPlay or prewarmFailureRecorded, and ignores prewarm backoff.
        if (playbackUrls.isEmpty()) {
            _state.value = PlayerState.Error(-1, "无可用播放地址")
            return
        }
        currentUrlIndex = 0
        playCurrentUrl()
    }

    override fun pause() {
        shouldPlay = false
        timeoutGuard.pause(currentAttemptKey)
        // The timeout is paused either way; the player is paused only if shouldPausePlayer accepts
        // the current state.
        if (shouldPausePlayer(_state.value)) {
            runCatching { player?.pause() }
            _state.value = PlayerState.Paused
        }
    }

    override fun resume() {
        shouldPlay = true
        // Acts only from Paused and moves to Buffering if frames were seen, otherwise Loading,
        // until a callback reports Playing.
        if (_state.value is PlayerState.Paused) {
            timeoutGuard.resume(currentAttemptKey)?.let { schedulePlaybackTimeout(it) }
            runCatching { player?.start() }
            _state.value = if (hasRenderedFirstFrame) PlayerState.Buffering else PlayerState.Loading
        }
    }

    override fun release() {
        // Pending timeouts and both guards are cleared before the player goes, so old timers
        // cannot fail a later attempt. roomId, sessionId, isPrewarming and muted are kept.
        timeoutHandler.removeCallbacksAndMessages(null)
        attemptGuard.invalidate()
        timeoutGuard.invalidate()
        currentAttemptKey = ""
        releaseActivePlayer()
        boundTextureView?.surfaceTextureListener = null
        boundTextureView = null
        currentSurface?.release()
        currentSurface = null
        playbackUrls = emptyList()
        currentUrlIndex = 0
        shouldPlay = true
        hasRenderedFirstFrame = false
        _visibleFrameIdentity.value = null
        _state.value = PlayerState.Idle
    }

    companion object {
        private const val TAG = "AliPlayerManager"
    }

}
