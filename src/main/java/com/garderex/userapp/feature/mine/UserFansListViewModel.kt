/*
 * Keeps a paged list of users from the follow list for the selected tab, fetched twenty at a time
 * from the article repository once the owner's id has been resolved from the profile. Events all
 * go through load with one of three modes. Initial and refresh loads start a new revision and
 * cancel the running job, while append reuses the current revision and runs only when nothing else
 * is loading and more pages remain. A fetched result is applied only if its revision and tab still
 * match, so stale responses are dropped. Follow toggles change the list at once and are rolled
 * back on any non-success result.
 */
package com.garderex.userapp.feature.mine

import com.garderex.userapp.core.mvi.MviViewModel
import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.core.util.DefaultDispatcherProvider
import com.garderex.userapp.core.util.DispatcherProvider
import com.garderex.userapp.domain.model.showUserFollowAction
import com.garderex.userapp.domain.repository.ArticleRepository
import com.garderex.userapp.domain.repository.UserRepository
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext

class UserFansListViewModel(
    private val articleRepository: ArticleRepository,
    private val userRepository: UserRepository,
    dispatchers: DispatcherProvider = DefaultDispatcherProvider(),
) : MviViewModel<UserFansListState, UserFansListEvent, UserFansListEffect>(
    initialState = UserFansListState(),
    dispatchers = dispatchers
) {
    /**
     * Only initial and refresh loads cancel this job; an append simply replaces the reference.
     */
    private var loadJob: Job? = null
    /**
     * Every initial or refresh load increments this, and each coroutine compares its captured
     * value against it to tell whether its result is still current.
     */
    private var loadRevision = 0L
    /**
     * Cached after the first successful profile fetch; it stays null on failure, so the next load
     * asks again.
     */
    private var ownerId: Long? = null

    override fun handleEvent(event: UserFansListEvent) {
        when (event) {
            is UserFansListEvent.Init -> {
                updateState {
                    // Init for the tab already shown keeps the existing users, so the following
                    // load does not set the full-screen loading flag.
                    if (event.tab == tab) this
                    else copy(
                        tab = event.tab,
                        users = emptyList(),
                        page = 0,
                        hasMore = false,
                        error = null,
                        loadMoreError = null,
                    )
                }
                load(LoadMode.INITIAL)
            }

            is UserFansListEvent.SelectTab -> {
                // Reselecting the current tab does nothing.
                if (event.tab != currentState.tab) {
                    updateState {
                        copy(
                            tab = event.tab,
                            users = emptyList(),
                            page = 0,
                            hasMore = false,
                            error = null,
                            loadMoreError = null,
                        )
                    }
                    load(LoadMode.INITIAL)
                }
            }

            UserFansListEvent.Refresh -> load(LoadMode.REFRESH)
            // Retry uses the initial mode, so loading is shown only while the list is empty.
            UserFansListEvent.Retry -> load(LoadMode.INITIAL)
            UserFansListEvent.LoadMore -> load(LoadMode.APPEND)
            is UserFansListEvent.ToggleFollow -> toggleFollow(event.userId)
        }
    }

    private fun load(mode: LoadMode) {
        val snapshot = currentState
        // An append is ignored while any load is running or when the last page has been reached.
        if (mode == LoadMode.APPEND && (
                snapshot.loading ||
                    snapshot.refreshing ||
                    snapshot.loadingMore ||
                    !snapshot.hasMore
                )
        ) return
        // A refresh may start during an append; it cancels that job and bumps the revision, so the
        // append's result is dropped.
        if (mode == LoadMode.REFRESH && (snapshot.loading || snapshot.refreshing)) return
        val requestTab = snapshot.tab
        // After page 2 is loaded, an append requests page 3, while initial and refresh loads
        // always restart at page 1.
        val page = if (mode == LoadMode.APPEND) snapshot.page + 1 else 1
        // An append shares the current revision, so any later initial load or refresh invalidates
        // it.
        val revision = if (mode == LoadMode.APPEND) loadRevision else ++loadRevision
        if (mode != LoadMode.APPEND) {
            loadJob?.cancel()
        }
        updateState {
            copy(
                loading = mode == LoadMode.INITIAL && users.isEmpty(),
                refreshing = mode == LoadMode.REFRESH,
                loadingMore = mode == LoadMode.APPEND,
                loadMoreError = null,
                error = if (mode == LoadMode.APPEND) error else null,
            )
        }
        // Results from a load superseded by a newer revision are dropped.
        loadJob = launch {
            if (ownerId == null) {
                val profileResult = withContext(dispatchers.io) { userRepository.getProfile() }
                ownerId = (profileResult as? ApiResult.Success)?.data?.id
            }
            val currentUserId = ownerId
            if (currentUserId == null) {
                if (revision == loadRevision) {
                    finishLoad(mode, "用户信息加载失败")
                }
                return@launch
            }
            // Checked again after the possible profile call, because a newer load may have started
            // during that suspension.
            if (revision != loadRevision) return@launch
            updateState { copy(currentUserId = currentUserId) }
            when (val result = withContext(dispatchers.io) { articleRepository.getFollowList(page, PAGE_SIZE, currentUserId, requestTab.followType) }) {
                is ApiResult.Success -> {
                    if (revision != loadRevision || requestTab != currentState.tab) return@launch
                    val (users, total) = result.data
                    val merged = if (mode == LoadMode.APPEND) currentState.users + users else users
                    // distinctBy keeps the first occurrence, so a user repeated across a page
                    // boundary stays at its earlier position.
                    val uniqueUsers = merged.distinctBy { it.userId }
                    // With a total of 65, page 3 gives 60 < 65, so there are more pages, and page
                    // 4 gives 80, so there are none; without a positive total, a full page of 20
                    // is taken to mean more may follow.
                    val hasMore = if (total > 0) page.toLong() * PAGE_SIZE < total else users.size >= PAGE_SIZE
                    updateState {
                        copy(
                            users = uniqueUsers,
                            page = page,
                            loading = false,
                            refreshing = false,
                            loadingMore = false,
                            hasMore = hasMore,
                            error = null,
                            loadMoreError = null,
                        )
                    }
                }

                is ApiResult.Error -> if (revision == loadRevision && requestTab == currentState.tab) {
                    finishLoad(mode, result.message)
                }
                is ApiResult.NetworkError -> if (revision == loadRevision && requestTab == currentState.tab) {
                    finishLoad(mode, "网络异常，请稍后重试")
                }
                else -> if (revision == loadRevision && requestTab == currentState.tab) {
                    finishLoad(mode, "加载失败，请稍后重试")
                }
            }
        }
    }

    private fun finishLoad(
        mode: LoadMode,
        message: String,
    ) {
        updateState {
            copy(
                loading = false,
                refreshing = false,
                loadingMore = false,
                error = if (mode == LoadMode.INITIAL && users.isEmpty()) message else null,
                loadMoreError = if (mode == LoadMode.APPEND) message else null,
            )
        }
        // Append failures appear only through loadMoreError, with no toast.
        if (mode != LoadMode.APPEND) {
            sendEffect(UserFansListEffect.ShowToast(message))
        }
    }

    private fun toggleFollow(userId: Long) {
        // Returns early unless showUserFollowAction allows the current user to act on this user.
        if (!showUserFollowAction(currentState.currentUserId, userId)) return
        val current = currentState.users.find { it.userId == userId } ?: return
        val originalFollowed = current.followed
        val nextFollowed = !originalFollowed
        updateState {
            copy(
                users = users.map {
                    if (it.userId == userId) it.copy(followed = nextFollowed) else it
                },
            )
        }
        launch {
            when (articleRepository.toggle(type = 2, followedId = userId)) {
                is ApiResult.Success -> Unit
                else -> updateState {
                    copy(
                        users = users.map {
                            if (it.userId == userId) it.copy(followed = originalFollowed) else it
                        },
                    )
                }
            }
        }
    }

    private enum class LoadMode {
        INITIAL,
        REFRESH,
        APPEND,
    }

    private companion object {
        const val PAGE_SIZE = 20
    }
}
