/*
 * Turns a clicked room's status into the list effect to emit.
 */
package com.garderex.userapp.feature.live

import androidx.annotation.VisibleForTesting
import com.garderex.userapp.core.mvi.MviViewModel
import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.core.network.NetworkErrorType
import com.garderex.userapp.core.platform.AppLifecycle
import com.garderex.userapp.core.platform.AppLifecycleState
import com.garderex.userapp.core.util.AppLog
import com.garderex.userapp.core.util.DefaultDispatcherProvider
import com.garderex.userapp.core.util.DispatcherProvider
import com.garderex.userapp.domain.model.LiveRoom
import com.garderex.userapp.domain.model.LiveRoomStatus
import com.garderex.userapp.domain.model.OtherUserProfile
import com.garderex.userapp.domain.model.RoomListQuery
import com.garderex.userapp.domain.model.Session
import com.garderex.userapp.domain.repository.AuthRepository
import com.garderex.userapp.domain.usecase.GetLiveRoomListUseCase
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

/**
 * 直播列表点击房间后的导航/提示决策。
 *
 * 直播中或预约中的房间进入详情；已结束的房间给出错误提示；
 * 状态缺失时提示“直播间不存在”。
 */
@VisibleForTesting
internal fun resolveLiveListRoomClick(
    roomId: Long,
    status: LiveRoomStatus?
): LiveListEffect = when (status) {
    // The when covers null and every status, so a new LiveRoomStatus constant fails compilation
    // here until it is handled.
    null -> LiveListEffect.ShowError("直播间不存在")
    LiveRoomStatus.LIVING, LiveRoomStatus.SCHEDULED ->
        LiveListEffect.NavigateToRoom(roomId)
    LiveRoomStatus.ENDED -> LiveListEffect.ShowError("直播已结束")
}

/*
 * Drives a paged live-room list whose loads run only while the screen is initialized, visible, not
 * in the background, and not known to lack a session. Events and the two collectors started in
 * init feed pause and resume helpers. Each room request captures roomsRequestId and its result is
 * dropped once that counter has moved on. After a page lands, rooms with a blank anchor nickname
 * or avatar are filled from a per-anchor cache and from profile fetches. Those fetches run at most
 * four at a time under a generation counter that pausing bumps.
 */

/**
 * getAnchorProfile is the only source for anchor backfill, and lifecycleState can be injected so
 * lifecycle transitions can be driven directly instead of through AppLifecycle.state.
 */
class LiveListViewModel(
    private val getLiveRoomListUseCase: GetLiveRoomListUseCase,
    private val authRepository: AuthRepository,
    private val getAnchorProfile: suspend (Long) -> ApiResult<OtherUserProfile>,
    dispatchers: DispatcherProvider = DefaultDispatcherProvider(),
    private val lifecycleState: StateFlow<AppLifecycleState> = AppLifecycle.state
) : MviViewModel<LiveListState, LiveListEvent, LiveListEffect>(
    LiveListState(),
    dispatchers
) {
    /**
     * Data-class equality covers both fields, so a new token for the same userId counts as a
     * different identity and triggers a full reset.
     */
    internal data class AppSessionIdentity(
        val userId: Long,
        val token: String
    )

    private data class AnchorProfile(
        val nickname: String,
        val avatarUrl: String
    )

    /**
     * Holds the in-flight list request so a newer load or a pause can cancel it.
     */
    private var roomsJob: Job? = null
    /**
     * Bumped by every new load and every invalidation; a response is applied only while its
     * captured copy still equals this value.
     */
    private var roomsRequestId = 0L
    /**
     * Separates "no session emission yet" from "emitted and missing"; loads are allowed in the
     * first case and blocked in the second.
     */
    private var hasObservedAppSession = false
    private var observedAppSessionIdentity: AppSessionIdentity? = null
    private var initialized = false
    /**
     * Starts true so the first load can run before any VisibilityChanged event arrives.
     */
    private var isVisible = true
    private var appLifecycleState = lifecycleState.value
    /**
     * Pausing bumps this; profile jobs started under an older value discard their results and
     * leave the job and failure maps alone.
     */
    private var anchorProfileGeneration = 0L
    private val anchorProfileJobs = mutableMapOf<Long, Job>()
    private val anchorProfileCache = mutableMapOf<Long, AnchorProfile>()
    /**
     * Anchors fetched successfully are never requested again until clearAnchorProfileCache empties
     * this set.
     */
    private val fetchedAnchorProfiles = mutableSetOf<Long>()
    /**
     * Failed attempts per anchor; once a count reaches ANCHOR_PROFILE_MAX_ATTEMPTS (2), that
     * anchor is skipped by requestMissingAnchorProfiles.
     */
    private val anchorProfileFailures = mutableMapOf<Long, Int>()
    /**
     * Replaced on every invalidation, so jobs launched afterwards take permits from a fresh
     * semaphore.
     */
    private var anchorProfileSemaphore = Semaphore(ANCHOR_PROFILE_MAX_CONCURRENCY)

    /**
     * The collectors run for the ViewModel's lifetime and may emit before Init; their handlers
     * record state first and only act once initialized is true.
     */
    init {
        launch {
            authRepository.observeSession()
                .collect { session -> onAppSessionObserved(session.toAppSessionIdentityOrNull()) }
        }
        launch {
            lifecycleState.collect { state -> onLifecycleObserved(state) }
        }
    }

    override fun handleEvent(event: LiveListEvent) {
        when (event) {
            is LiveListEvent.Init -> init()
            is LiveListEvent.VisibilityChanged -> setVisible(event.isVisible)
            is LiveListEvent.FilterByStatus -> applyFilter(event.status)
            is LiveListEvent.Refresh -> refresh()
            is LiveListEvent.RefreshSilently -> refreshSilently()
            is LiveListEvent.LoadMore -> loadMore()
            is LiveListEvent.OpenRoom -> openRoom(event.roomId)
        }
    }

    /**
     * Runs only once; if a missing session was already observed, it shows the session error
     * instead of loading.
     */
    private fun init() {
        if (initialized) return
        initialized = true
        if (hasObservedAppSession && observedAppSessionIdentity == null) {
            clearForMissingAppSession()
            return
        }
        resumeRequests(refreshExisting = false)
    }

    /**
     * Records the identity even before Init so that init() and canRequestRooms can use it.
     * Example: the same userId with a new token makes identity differ from previousIdentity, so
     * the list and caches are wiped and page 1 reloads. Re-emitting an equal identity changes
     * nothing.
     */
    internal fun onAppSessionObserved(identity: AppSessionIdentity?) {
        val firstObservation = !hasObservedAppSession
        val previousIdentity = observedAppSessionIdentity
        hasObservedAppSession = true
        observedAppSessionIdentity = identity
        if (!initialized) return
        when {
            firstObservation -> when {
                identity == null -> clearForMissingAppSession()
                else -> resumeRequests(refreshExisting = false)
            }
            identity != previousIdentity -> when {
                identity == null -> clearForMissingAppSession()
                else -> {
                    // Pausing first bumps roomsRequestId and the profile generation, so late
                    // responses from the old session cannot write rooms or profiles into the new
                    // one.
                    pauseRequests()
                    clearAnchorProfileCache()
                    updateState {
                        it.copy(
                            rooms = emptyList(),
                            page = 0,
                            hasMore = true,
                            isLoading = false,
                            isRefreshing = false,
                            isLoadingMore = false,
                            error = null
                        )
                    }
                    resumeRequests(refreshExisting = false)
                }
            }
        }
    }

    /**
     * Only a move out of BACKGROUND triggers a resume; changes between non-background states are
     * just recorded.
     */
    internal fun onLifecycleObserved(state: AppLifecycleState) {
        val wasBackground = appLifecycleState == AppLifecycleState.BACKGROUND
        appLifecycleState = state
        if (state == AppLifecycleState.BACKGROUND) {
            pauseRequests()
        } else if (wasBackground) {
            resumeRequests(refreshExisting = true)
        }
    }

    /**
     * Repeated values are ignored, so a duplicate visible event does not start a second silent
     * refresh.
     */
    private fun setVisible(visible: Boolean) {
        if (visible == isVisible) return
        isVisible = visible
        if (visible) {
            resumeRequests(refreshExisting = true)
        } else {
            pauseRequests()
        }
    }

    /**
     * Unlike a pause, this also empties the anchor cache and rooms and shows the session error.
     */
    private fun clearForMissingAppSession() {
        pauseRequests()
        clearAnchorProfileCache()
        updateState {
            it.copy(
                rooms = emptyList(),
                page = 0,
                hasMore = true,
                isLoading = false,
                isRefreshing = false,
                isLoadingMore = false,
                error = APP_SESSION_MISSING_MESSAGE
            )
        }
    }

    /**
     * Cancelling alone is not enough: a response already past its suspension point would still be
     * applied, but the bumped id makes the guard in loadRooms drop it.
     */
    private fun invalidateRoomsRequest() {
        roomsRequestId += 1
        roomsJob?.cancel()
        roomsJob = null
    }

    /**
     * Clears loading flags so no spinner stays up for work that was cancelled; the update is
     * skipped when none is set.
     */
    private fun pauseRequests() {
        invalidateRoomsRequest()
        invalidateAnchorProfileRequests()
        if (currentState.isLoading || currentState.isRefreshing || currentState.isLoadingMore) {
            updateState { it.copy(isLoading = false, isRefreshing = false, isLoadingMore = false) }
        }
    }

    /**
     * An empty list gets a full page-1 load unless one is already running; a non-empty list is
     * refreshed silently only when refreshExisting is true, so a first session emission keeps the
     * rooms already shown.
     */
    private fun resumeRequests(refreshExisting: Boolean) {
        if (!canRequestRooms()) return
        if (currentState.rooms.isEmpty()) {
            if (roomsJob?.isActive == true) return
            loadRooms(status = currentState.filter, page = 1, reset = true, refresh = false)
        } else if (refreshExisting) {
            refreshSilently()
        }
    }

    /**
     * Before the first session emission hasObservedAppSession is false, so loads may proceed.
     */
    private fun canRequestRooms(): Boolean =
        initialized &&
            isVisible &&
            appLifecycleState != AppLifecycleState.BACKGROUND &&
            (!hasObservedAppSession || observedAppSessionIdentity != null)

    /**
     * If loading is currently blocked, loadRooms returns early and the new filter stays stored
     * with an empty list, which a later resume loads.
     */
    private fun applyFilter(status: LiveRoomStatus?) {
        if (status == currentState.filter) return
        updateState { it.copy(filter = status, rooms = emptyList(), page = 0, hasMore = true) }
        loadRooms(status = status, page = 1, reset = true, refresh = false)
    }

    /**
     * Ignored while any load is running, so a pull-to-refresh cannot cancel a load in progress.
     */
    private fun refresh() {
        if (currentState.isLoading || currentState.isRefreshing || currentState.isLoadingMore) return
        loadRooms(status = currentState.filter, page = 1, reset = true, refresh = true)
    }

    /**
     * Skipped while a request is active, so resuming never cancels a load already in flight.
     */
    private fun refreshSilently() {
        if (!canRequestRooms()) return
        if (roomsJob?.isActive == true) return
        loadRooms(status = currentState.filter, page = 1, reset = true, refresh = false, silent = true)
    }

    /**
     * The status is null when the room is not in the current list, and resolveLiveListRoomClick
     * receives it as is.
     */
    private fun openRoom(roomId: Long) {
        val route = currentState.rooms.firstOrNull { it.id == roomId }
        sendEffect(resolveLiveListRoomClick(roomId, route?.status))
    }

    /**
     * Appends the next page, for example page 2 leads to a request for page 3; it needs a first
     * page already shown and hasMore still true.
     */
    private fun loadMore() {
        val current = currentState
        if (current.isLoading || current.isRefreshing || current.isLoadingMore || !current.hasMore || current.rooms.isEmpty()) return
        loadRooms(status = current.filter, page = current.page + 1, reset = false, refresh = false)
    }

    private fun loadRooms(
        status: LiveRoomStatus?,
        page: Int,
        reset: Boolean,
        refresh: Boolean,
        silent: Boolean = false
    ) {
        if (!canRequestRooms()) return
        if (hasObservedAppSession && observedAppSessionIdentity == null) {
            clearForMissingAppSession()
            return
        }
        // Captured before launching; any later load or pause bumps the counter and makes this
        // response stale.
        val currentRequestId = ++roomsRequestId
        roomsJob?.cancel()
        // Example: with no rooms shown and a normal load, isLoading is true and the error is
        // cleared; with rooms on screen, isLoading stays false and the old error is kept.
        // isLoadingMore is set only for appends.
        val hasVisibleSnapshot = currentState.rooms.isNotEmpty()
        updateState {
            it.copy(
                isLoading = !hasVisibleSnapshot && !refresh && !silent,
                isRefreshing = refresh,
                isLoadingMore = !reset,
                error = if (hasVisibleSnapshot || silent) it.error else null
            )
        }
        roomsJob = launch {
            val result = getLiveRoomListUseCase(
                RoomListQuery(status = status, page = page)
            )
            // Drop responses of superseded requests or of a filter that is no longer selected.
            if (currentRequestId != roomsRequestId || currentState.filter != status) return@launch
            when (result) {
                is ApiResult.Success -> {
                    // A reset replaces the list; an append dedupes by id, keeping the existing
                    // entry when a room appears on both pages.
                    val rooms = if (reset) result.data.items
                    else (currentState.rooms + result.data.items).distinctBy { it.id }
                    // Fills the cache from inline room data before merging, so an anchor that is
                    // complete in one room fills blanks in another room.
                    rememberInlineAnchorProfiles(rooms)
                    val displayRooms = rooms.map(::mergeCachedAnchorProfile)
                    updateState {
                        it.copy(
                            rooms = displayRooms,
                            page = page,
                            hasMore = result.data.hasMore,
                            isLoading = false,
                            isRefreshing = false,
                            isLoadingMore = false,
                            error = null
                        )
                    }
                    // Runs after the state update, so only rooms still missing a nickname or
                    // avatar once the cache is merged trigger fetches.
                    requestMissingAnchorProfiles(displayRooms)
                }
                is ApiResult.Error -> handleLoadError(result.message, silent)
                is ApiResult.NetworkError -> handleLoadError(networkErrorText(result.type), silent)
                else -> handleLoadError("加载失败", silent)
            }
        }
    }

    override fun onCleared() {
        pauseRequests()
        super.onCleared()
    }

    /**
     * With rooms on screen the inline error is cleared and a ShowError effect carries the message;
     * with an empty list a silent failure keeps the old error and any other failure shows the
     * message inline.
     */
    private fun handleLoadError(message: String, silent: Boolean) {
        val hasVisibleSnapshot = currentState.rooms.isNotEmpty()
        updateState {
            it.copy(
                isLoading = false,
                isRefreshing = false,
                isLoadingMore = false,
                error = when {
                    hasVisibleSnapshot -> null
                    silent -> it.error
                    else -> message
                }
            )
        }
        if (hasVisibleSnapshot && !silent) {
            sendEffect(LiveListEffect.ShowError(message))
        }
    }

    /**
     * Rooms without a positive anchor id, or with both nickname and avatar blank, add nothing; a
     * room that has only one field keeps the other from the existing cache entry.
     */
    private fun rememberInlineAnchorProfiles(rooms: List<LiveRoom>) {
        rooms.forEach { room ->
            if (room.anchorMemberId <= 0L || (room.anchorNickname.isBlank() && room.anchorAvatar.isBlank())) {
                return@forEach
            }
            val existing = anchorProfileCache[room.anchorMemberId]
            anchorProfileCache[room.anchorMemberId] = AnchorProfile(
                nickname = room.anchorNickname.ifBlank { existing?.nickname.orEmpty() },
                avatarUrl = room.anchorAvatar.ifBlank { existing?.avatarUrl.orEmpty() }
            )
        }
    }

    /**
     * Only blank fields are filled, so data from the server's room entry always wins over cached
     * values.
     */
    private fun mergeCachedAnchorProfile(room: LiveRoom): LiveRoom {
        val profile = anchorProfileCache[room.anchorMemberId] ?: return room
        return room.copy(
            anchorNickname = room.anchorNickname.ifBlank { profile.nickname },
            anchorAvatar = room.anchorAvatar.ifBlank { profile.avatarUrl }
        )
    }

    /**
     * Picks anchors with a positive id and a blank field, counts each anchor once, and skips
     * anchors already fetched, already being fetched, or that have failed twice.
     */
    private fun requestMissingAnchorProfiles(rooms: List<LiveRoom>) {
        if (!canRequestRooms()) return
        rooms.asSequence()
            .filter { it.anchorMemberId > 0L && (it.anchorNickname.isBlank() || it.anchorAvatar.isBlank()) }
            .map { it.anchorMemberId }
            .distinct()
            .filterNot { it in fetchedAnchorProfiles }
            .filter { anchorId -> anchorProfileJobs[anchorId]?.isActive != true }
            .filter { anchorId -> (anchorProfileFailures[anchorId] ?: 0) < ANCHOR_PROFILE_MAX_ATTEMPTS }
            .forEach { anchorId ->
                val generation = anchorProfileGeneration
                anchorProfileJobs[anchorId] = launch {
                    try {
                        // At most four profile fetches hold permits at once; the rest suspend
                        // here.
                        val result = anchorProfileSemaphore.withPermit { getAnchorProfile(anchorId) }
                        // Results from an invalidated generation are discarded.
                        if (generation == anchorProfileGeneration && canRequestRooms()) {
                            if (result is ApiResult.Success) {
                                val profile = AnchorProfile(
                                    nickname = result.data.nickname,
                                    avatarUrl = result.data.avatarUrl.orEmpty()
                                )
                                anchorProfileCache[anchorId] = profile
                                fetchedAnchorProfiles += anchorId
                                anchorProfileFailures.remove(anchorId)
                                // Only rooms of this anchor are merged again, and the merge works
                                // on the current list, which may have changed since the fetch
                                // started.
                                updateState { current ->
                                    current.copy(rooms = current.rooms.map { room ->
                                        if (room.anchorMemberId == anchorId) mergeCachedAnchorProfile(room) else room
                                    })
                                }
                            } else {
                                // A non-success result counts as one attempt; after two, the
                                // anchor is no longer requested.
                                anchorProfileFailures[anchorId] = (anchorProfileFailures[anchorId] ?: 0) + 1
                            }
                        }
                    } catch (error: CancellationException) {
                        // Rethrown so cancellation from a pause propagates and is not counted as a
                        // failure.
                        throw error
                    } catch (error: Throwable) {
                        if (generation == anchorProfileGeneration) {
                            anchorProfileFailures[anchorId] = (anchorProfileFailures[anchorId] ?: 0) + 1
                            AppLog.e("LiveList", "主播资料补全异常: anchorId=$anchorId", error)
                        }
                    } finally {
                        // A stale job does not remove an entry, so its finally block cannot delete
                        // a newer job stored under the same anchor id.
                        if (generation == anchorProfileGeneration) {
                            anchorProfileJobs.remove(anchorId)
                        }
                    }
                }
            }
    }

    /**
     * Only the jobs and the semaphore are reset; the cache, fetched set and failure counts
     * survive, so a resume does not refetch profiles already known.
     */
    private fun invalidateAnchorProfileRequests() {
        anchorProfileGeneration += 1
        anchorProfileJobs.values.forEach { it.cancel() }
        anchorProfileJobs.clear()
        anchorProfileSemaphore = Semaphore(ANCHOR_PROFILE_MAX_CONCURRENCY)
    }

    /**
     * Called only when the session identity changes or goes missing, since profiles fetched under
     * another session are not reused.
     */
    private fun clearAnchorProfileCache() {
        anchorProfileCache.clear()
        fetchedAnchorProfiles.clear()
        anchorProfileFailures.clear()
    }

    private fun networkErrorText(type: NetworkErrorType): String = when (type) {
        NetworkErrorType.TIMEOUT -> "网络超时，请重试"
        NetworkErrorType.NO_CONNECTION -> "网络连接失败，请检查网络"
        NetworkErrorType.SERVER_ERROR -> "服务器繁忙，请稍后重试"
        NetworkErrorType.UNKNOWN -> "加载失败，请重试"
    }

    /**
     * A session counts only when userId is positive and the token is not blank; anything else is
     * treated as missing.
     */
    private fun Session?.toAppSessionIdentityOrNull(): AppSessionIdentity? =
        takeIf { it != null && it.userId > 0L && it.token.isNotBlank() }
            ?.let { AppSessionIdentity(it.userId, it.token) }

    private companion object {
        const val APP_SESSION_MISSING_MESSAGE = "登录状态已失效，请重新登录"
        const val ANCHOR_PROFILE_MAX_CONCURRENCY = 4
        const val ANCHOR_PROFILE_MAX_ATTEMPTS = 2
    }
}
