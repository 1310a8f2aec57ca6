/*
 * Drives a paginated list of message notices of one type, turning events from handleEvent into
 * page loads and follow toggles whose results are written into MessageNoticeState. Loads run on
 * the io dispatcher, and a revision counter plus the single loadJob let a new initial load or
 * refresh cancel or outdate older ones. For follow notices, each page is enriched with a follow
 * status fetched once per distinct user. Follow toggles flip the item optimistically and roll back
 * with a toast effect on failure.
 */
package com.garderex.userapp.feature.message

import com.garderex.userapp.core.mvi.MviViewModel
import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.core.util.DefaultDispatcherProvider
import com.garderex.userapp.core.util.DispatcherProvider
import com.garderex.userapp.domain.model.MessageNoticeType
import com.garderex.userapp.domain.model.showUserFollowAction
import com.garderex.userapp.domain.repository.ArticleRepository
import com.garderex.userapp.domain.repository.AuthRepository
import com.garderex.userapp.domain.repository.MessageNoticeRepository
import kotlinx.coroutines.Job

class MessageNoticeViewModel(
    private val type: MessageNoticeType,
    private val repository: MessageNoticeRepository,
    private val articleRepository: ArticleRepository,
    private val unreadCoordinator: MessageUnreadCoordinator? = null,
    private val authRepository: AuthRepository,
    dispatchers: DispatcherProvider = DefaultDispatcherProvider(),
) : MviViewModel<MessageNoticeState, MessageNoticeEvent, MessageNoticeEffect>(MessageNoticeState(), dispatchers) {
    private companion object {
        /**
         * Also decides hasMore when the response reports no total: a full page of 20 means another
         * page may exist.
         */
        const val PAGE_SIZE = 20
    }

    private enum class LoadMode {
        INITIAL,
        REFRESH,
        APPEND,
    }

    /**
     * Only INITIAL and REFRESH cancel this job; appends overwrite it without cancelling.
     */
    private var loadJob: Job? = null
    /**
     * Bumped only by INITIAL and REFRESH, so an append carries the revision of the list it
     * extends; any result whose captured revision no longer matches is discarded.
     */
    private var loadRevision = 0L

    init {
        launch(dispatchers.main) {
            // A null session maps the current user id to 0.
            authRepository.observeSession().collect { session ->
                updateState { current -> current.copy(currentUserId = session?.userId ?: 0L) }
            }
        }
    }

    override fun handleEvent(event: MessageNoticeEvent) {
        when (event) {
            MessageNoticeEvent.Load -> {
                // Repeated Load events never refetch a list that is already shown or being loaded.
                if (currentState.items.isEmpty() && !currentState.loading) {
                    load(LoadMode.INITIAL)
                }
            }
            MessageNoticeEvent.Refresh -> load(LoadMode.REFRESH)
            // With no items the failure is treated as the first load, otherwise as a failed
            // append.
            MessageNoticeEvent.Retry -> load(if (currentState.items.isEmpty()) LoadMode.INITIAL else LoadMode.APPEND)
            MessageNoticeEvent.LoadMore -> load(LoadMode.APPEND)
            is MessageNoticeEvent.ToggleFollow -> toggleFollow(event.userId)
        }
    }

    private fun load(mode: LoadMode) {
        val state = currentState
        val appending = mode == LoadMode.APPEND
        if (appending && (state.loading || state.refreshing || state.loadingMore || !state.hasMore)) return
        // A running append does not block a refresh; the refresh cancels it below.
        if (mode == LoadMode.REFRESH && (state.loading || state.refreshing)) return

        // Example: appending after page 3 requests page 4; every other mode restarts at 1.
        val requestedPage = if (appending) state.page + 1 else 1
        if (!appending) loadRevision++
        val revision = loadRevision
        if (!appending) loadJob?.cancel()
        updateState {
            it.copy(
                loading = mode == LoadMode.INITIAL && it.items.isEmpty(),
                refreshing = mode == LoadMode.REFRESH,
                loadingMore = appending,
                error = if (appending) it.error else null,
                loadMoreError = null,
            )
        }
        loadJob = launch(dispatchers.io) {
            val result = repository.getMessages(type, requestedPage, PAGE_SIZE)
            if (result !is ApiResult.Success) {
                // Errors are shown only for the current revision, so a superseded load stays
                // silent.
                if (revision == loadRevision) {
                    fail(mode, (result as? ApiResult.Error)?.message ?: "网络异常，请稍后重试")
                }
                return@launch
            }
            // A newer initial load or refresh has started; drop this stale result.
            if (revision != loadRevision) return@launch

            val notices = if (type == MessageNoticeType.FOLLOW) {
                // One lookup per user per page; a stored null marks a failed lookup.
                val followStatusCache = mutableMapOf<Long, Boolean?>()
                result.data.items.map { notice ->
                    val targetUserId = notice.userId?.takeIf { it > 0L }
                    if (targetUserId == null) {
                        // Without a positive user id the status stays unknown, so toggleFollow
                        // ignores this notice.
                        notice.copy(followStatusKnown = false)
                    } else {
                        if (!followStatusCache.containsKey(targetUserId)) {
                            followStatusCache[targetUserId] =
                                when (val count = articleRepository.getUserSocialCount(targetUserId)) {
                                    is ApiResult.Success -> count.data.followMark
                                    else -> null
                                }
                        }
                        // A failed lookup yields followed false with followStatusKnown false.
                        val followed = followStatusCache[targetUserId]
                        notice.copy(
                            followed = followed ?: false,
                            followStatusKnown = followed != null,
                        )
                    }
                }
            } else {
                result.data.items
            }
            // Checked again because the follow-status lookups above can outlast a newer load.
            if (revision != loadRevision) return@launch
            // Appends read the list at completion time, not the one captured when loading began.
            val finalItems = if (appending) currentState.items + notices else notices
            updateState {
                it.copy(
                    items = finalItems.distinctBy { notice -> notice.id },
                    page = requestedPage,
                    loading = false,
                    refreshing = false,
                    loadingMore = false,
                    hasMore = if (result.data.total > 0) {
                        // Example: page 2 with total 45 gives 40 < 45, more remain; page 3 gives
                        // 60, none remain.
                        requestedPage.toLong() * PAGE_SIZE < result.data.total
                    } else {
                        result.data.items.size >= PAGE_SIZE
                    },
                    error = null,
                    loadMoreError = null,
                )
            }
            unreadCoordinator?.refresh()
        }
    }

    private fun toggleFollow(userId: Long) {
        if (!showUserFollowAction(currentState.currentUserId, userId)) return
        // One request per user at a time; further taps are ignored until it finishes.
        if (userId in currentState.followLoadingUserIds) return
        val notice = currentState.items.firstOrNull { it.userId == userId } ?: return
        if (!notice.followStatusKnown) return
        // Kept to restore the exact prior value if the request fails.
        val previous = notice.followed
        updateState {
            it.copy(
                items = it.items.map { item -> if (item.userId == userId) item.copy(followed = !previous) else item },
                followLoadingUserIds = it.followLoadingUserIds + userId,
            )
        }
        launch(dispatchers.io) {
            val result = articleRepository.toggle(2, followedId = userId)
            val succeeded = result is ApiResult.Success
            updateState {
                it.copy(
                    items = if (succeeded) {
                        // On success the optimistic value stays as it is.
                        it.items
                    } else {
                        it.items.map { item -> if (item.userId == userId) item.copy(followed = previous) else item }
                    },
                    followLoadingUserIds = it.followLoadingUserIds - userId,
                )
            }
            if (!succeeded) sendEffect(MessageNoticeEffect.ShowToast("关注状态更新失败"))
        }
    }

    private fun fail(mode: LoadMode, message: String) {
        updateState {
            it.copy(
                loading = false,
                refreshing = false,
                loadingMore = false,
                error = if (mode == LoadMode.INITIAL && it.items.isEmpty()) message else null,
                loadMoreError = if (mode == LoadMode.APPEND) message else null,
            )
        }
        if (mode == LoadMode.REFRESH) sendEffect(MessageNoticeEffect.ShowToast(message))
    }
}
