/*
 * Drives a screen that shows another user's profile, social counts and live rooms: a featured live
 * or scheduled room plus ended rooms grouped for review. UI events arrive in handleEvent, which
 * starts a load or a follow toggle. Results are merged into state copies through updateState, and
 * one-shot toasts are sent as effects. A revision counter makes sure only the newest load writes
 * state. The session observer started in init keeps currentUserId current, and the follow check
 * reads it.
 * loadAllUserLiveActivity fetches every page of a user's live activity and merges the rooms into
 * one result. It returns early if the user is not an anchor or if any page fails.
 */
package com.garderex.userapp.feature.live

import com.garderex.userapp.core.mvi.MviViewModel
import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.core.util.DefaultDispatcherProvider
import com.garderex.userapp.core.util.DispatcherProvider
import com.garderex.userapp.domain.model.LiveRoom
import com.garderex.userapp.domain.model.LiveRoomStatus
import com.garderex.userapp.domain.model.UserLiveActivity
import com.garderex.userapp.domain.model.showUserFollowAction
import com.garderex.userapp.domain.repository.ArticleRepository
import com.garderex.userapp.domain.repository.AuthRepository
import com.garderex.userapp.domain.repository.LiveRoomRepository
import com.garderex.userapp.domain.repository.UserRepository
import kotlinx.coroutines.Job

const val LIVE_ACTIVITY_PENDING_MESSAGE = "该功能正在加紧建设中"

suspend fun loadAllUserLiveActivity(
    userId: Long,
    limit: Int,
    loadPage: suspend (Long, Int, Int) -> ApiResult<UserLiveActivity>,
): ApiResult<UserLiveActivity> {
    // Keyed by room id in arrival order, so a room repeated across pages is kept once, at its
    // first position, with its latest data.
    val rooms = linkedMapOf<Long, LiveRoom>()
    var loadedCount = 0L
    var page = 1

    while (true) {
        when (val result = loadPage(userId, page, limit)) {
            is ApiResult.Success -> {
                val data = result.data
                if (!data.anchor) {
                    return ApiResult.Success(UserLiveActivity(anchor = false, rooms = emptyList(), total = 0L))
                }
                val beforeSize = rooms.size
                data.rooms.forEach { room ->
                    rooms[room.id] = room
                }
                loadedCount += data.rooms.size
                // With a positive total, paging continues until the count reaches it: total 25 and
                // limit 10 stops after 10, 10, 5. Without a total, only a full page asks for more.
                val hasMore = if (data.total > 0L) {
                    loadedCount < data.total && data.rooms.isNotEmpty()
                } else {
                    data.rooms.size >= limit && data.rooms.isNotEmpty()
                }
                if (!hasMore) {
                    return ApiResult.Success(
                        UserLiveActivity(
                            anchor = true,
                            rooms = rooms.values.toList(),
                            total = data.total,
                        )
                    )
                }
                // A page that adds no new id would repeat forever, so paging stops with an error.
                if (rooms.size == beforeSize) {
                    return ApiResult.Error(500, "直播记录分页异常，请重试")
                }
                page += 1
            }
            is ApiResult.Error -> return result
            is ApiResult.NetworkError -> return result
            is ApiResult.Exception -> return result
        }
    }
}

class LiveActivityViewModel(
    private val userRepository: UserRepository,
    private val articleRepository: ArticleRepository,
    private val liveRoomRepository: LiveRoomRepository,
    private val authRepository: AuthRepository,
    dispatchers: DispatcherProvider = DefaultDispatcherProvider()
) : MviViewModel<LiveActivityState, LiveActivityEvent, LiveActivityEffect>(LiveActivityState(), dispatchers) {

    private var loadJob: Job? = null
    /**
     * Each load increments this and captures the new value, so a finished coroutine can tell
     * whether a newer load has started since.
     */
    private var loadRevision = 0L

    init {
        launch(dispatchers.main) {
            // Every session emission updates the viewer id; a null session maps to 0.
            authRepository.observeSession().collect { session ->
                updateState { copy(currentUserId = session?.userId ?: 0L) }
            }
        }
    }

    override fun handleEvent(event: LiveActivityEvent) {
        when (event) {
            is LiveActivityEvent.Init -> {
                // A repeated Init for the same user whose profile has already loaded is ignored,
                // and non-positive ids never reset state.
                if (event.userId > 0L && (event.userId != currentState.userId || currentState.profile == null)) {
                    // The fresh state drops everything from the previous user and keeps only the
                    // viewer id.
                    updateState { LiveActivityState(currentUserId = currentUserId, userId = event.userId) }
                    load(refreshing = false)
                }
            }
            LiveActivityEvent.Refresh -> load(refreshing = true)
            LiveActivityEvent.Retry -> load(refreshing = false)
            LiveActivityEvent.ToggleFollow -> toggleFollow()
            LiveActivityEvent.ReserveReminder -> launch {
                sendEffect(LiveActivityEffect.ShowToast("开播预约功能暂未开放"))
            }
        }
    }

    private fun load(refreshing: Boolean) {
        val userId = currentState.userId
        // While a load or refresh is in progress, further Refresh or Retry calls are dropped
        // instead of queued.
        if (userId <= 0L || currentState.loading || currentState.refreshing) return
        val revision = ++loadRevision
        loadJob?.cancel()
        updateState { copy(loading = !refreshing, refreshing = refreshing, loadFailed = false, unavailable = false) }
        loadJob = launch {
            // The three requests run one after another in this coroutine, not in parallel.
            val profileResult = userRepository.getOtherUserProfile(userId)
            val socialResult = articleRepository.getUserSocialCount(userId)
            val activityResult = loadAllUserLiveActivity(
                userId = userId,
                limit = ROOM_PAGE_SIZE,
                loadPage = liveRoomRepository::getUserActivity
            )
            // Drop results of a superseded load or of a different user
            if (revision != loadRevision || currentState.userId != userId) return@launch
            val activity = (activityResult as? ApiResult.Success)?.data
            // Rooms count only when the response marks the user as an anchor and the room's
            // anchorMemberId matches the user.
            val activityRooms = activity
                ?.takeIf { it.anchor }
                ?.rooms
                .orEmpty()
                .filter { it.anchorMemberId == userId }
            val endedRooms = activityRooms.filter { it.status == LiveRoomStatus.ENDED }
            // A live room wins; otherwise the scheduled room with the earliest positive time is
            // used. Non-positive times sort last, so times 0, 500 and 300 select 300.
            val featuredRoom = activityRooms.firstOrNull { it.status == LiveRoomStatus.LIVING }
                ?: activityRooms
                    .filter { it.status == LiveRoomStatus.SCHEDULED }
                    .minByOrNull { it.scheduledTime.takeUnless { time -> time <= 0L } ?: Long.MAX_VALUE }
            val activitySuccess = activityResult is ApiResult.Success
            // A 404 or 501 counts as loaded with no rooms, so old room data is replaced. Any other
            // failure keeps the previous room data.
            val activityUnavailable = activityResult is ApiResult.Error &&
                activityResult.code in listOf(404, 501)
            val activityLoaded = activitySuccess || activityUnavailable
            updateState {
                // A failed activity request keeps the earlier groups, so a failed refresh does not
                // blank the list.
                val reviewMonths = if (activityLoaded) groupLiveActivityRecords(endedRooms) else this.reviewMonths
                val displayFeaturedRoom = if (activityLoaded) featuredRoom else this.featuredRoom
                val hasAnyRoom = displayFeaturedRoom != null || reviewMonths.isNotEmpty()
                // loadFailed means no rooms after a failed fetch; unavailable means no rooms after a
                // fetch that succeeded or returned 404/501.
                copy(
                    loading = false,
                    refreshing = false,
                    profile = (profileResult as? ApiResult.Success)?.data ?: profile,
                    socialCount = (socialResult as? ApiResult.Success)?.data ?: socialCount,
                    headerCoverUrl = if (activityLoaded) {
                        // A blank featured cover falls back to the first ended room's cover, then
                        // to an empty string.
                        displayFeaturedRoom?.coverImg?.takeIf { it.isNotBlank() }
                            ?: endedRooms.firstOrNull()?.coverImg.orEmpty()
                    } else {
                        headerCoverUrl
                    },
                    featuredRoom = displayFeaturedRoom,
                    reviewMonths = reviewMonths,
                    loadFailed = !hasAnyRoom && activityLoaded.not(),
                    unavailable = !hasAnyRoom && activityLoaded
                )
            }
            when {
                // The unavailable toast takes precedence, so a refresh can show only one of the
                // two toasts.
                currentState.unavailable -> sendEffect(LiveActivityEffect.ShowToast("该功能正在加紧建设中"))
                !activityLoaded && refreshing -> sendEffect(LiveActivityEffect.ShowToast("刷新失败，请稍后重试"))
            }
        }
    }

    private fun toggleFollow() {
        val targetUserId = currentState.userId
        if (!showUserFollowAction(currentState.currentUserId, targetUserId) ||
            currentState.followLoading
        ) return
        // The follow mark is flipped optimistically before the request, and the old value is kept
        // for rollback.
        val old = currentState.socialCount.followMark
        updateState {
            copy(
                followLoading = true,
                socialCount = socialCount.copy(followMark = !old)
            )
        }
        launch {
            when (articleRepository.toggle(type = 2, followedId = targetUserId)) {
                is ApiResult.Success -> updateState { copy(followLoading = false) }
                else -> {
                    // On any non-success result, the mark is restored to the value it had before
                    // the tap.
                    updateState {
                        copy(
                            followLoading = false,
                            socialCount = socialCount.copy(followMark = old)
                        )
                    }
                    sendEffect(LiveActivityEffect.ShowToast("操作失败，请稍后重试"))
                }
            }
        }
    }

    private companion object {
        const val ROOM_PAGE_SIZE = 100
    }
}
