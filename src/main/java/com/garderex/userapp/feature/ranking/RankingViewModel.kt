/*
 * Drives a paged ranking screen by turning UI events into fetches. Each fetch fills a top-three
 * list, a deduplicated list of the other users and, on resets, the current user's profile and own
 * ranking. Every reset bumps a shared revision counter, and state writes made after a suspension
 * check it, so a newer reset discards an older one's results. Reset fetches cancel the running job
 * and restart from page 1. Load-more fetches append the next page only when idle and when more
 * data exists. Failures go through one path that clears the loading flags, sets an error message
 * and shows a toast.
 */
package com.garderex.userapp.feature.ranking

import com.garderex.userapp.core.mvi.MviViewModel
import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.core.util.DefaultDispatcherProvider
import com.garderex.userapp.core.util.DispatcherProvider
import com.garderex.userapp.domain.repository.RankingRepository
import com.garderex.userapp.domain.repository.UserRepository
import kotlinx.coroutines.Job

class RankingViewModel(
    private val repository: RankingRepository,
    private val userRepository: UserRepository? = null,
    dispatchers: DispatcherProvider = DefaultDispatcherProvider()
) : MviViewModel<RankingState, RankingEvent, RankingEffect>(RankingState(), dispatchers) {
    /**
     * Set by the first Load or by any Refresh, so later Load events do nothing, while Refresh
     * always fetches again.
     */
    private var loaded = false
    private var loadJob: Job? = null

    // Bumped on every reset; results from requests older than the latest reset are dropped.
    private var requestRevision = 0L

    override fun handleEvent(event: RankingEvent) {
        when (event) {
            RankingEvent.Load -> if (!loaded) {
                loaded = true
                fetch(reset = true)
            }

            RankingEvent.Refresh -> {
                loaded = true
                fetch(reset = true, refresh = true)
            }

            RankingEvent.LoadMore -> fetch(reset = false)
        }
    }

    private fun fetch(reset: Boolean, refresh: Boolean = false) {
        val current = currentState
        // A reset cancels the previous job and always proceeds. A load-more is dropped while any
        // load is in flight or once a short page has set hasMore to false.
        if (reset) loadJob?.cancel() else if (current.loading || current.refreshing || current.loadingMore || !current.hasMore) return
        // Pages start at 1; for example, after page 2 has loaded, a load-more requests page 3.
        val page = if (reset) 1 else current.page + 1
        val revision = if (reset) ++requestRevision else requestRevision
        updateState {
            when {
                refresh -> copy(refreshing = true, loadingMore = false, loadMoreError = null, errorMessage = null)
                reset -> copy(loading = true, loadingMore = false, loadMoreError = null, errorMessage = null)
                else -> copy(loadingMore = true, loadMoreError = null)
            }
        }
        // Only resets clear the shown ranking; currentRankLoading is cleared later, either after the
        // ranking request or in fail.
        if (reset) updateState { copy(currentRank = null, currentRankLoading = true) }
        loadJob = launch {
            // The top three loads before the list on resets, while a load-more keeps the top three
            // already in state.
            val topThree = if (reset) loadTopThreeOrKeepCurrent() else currentState.topThree
            // Requests 103 items, but hasMore compares against 100, so any page of 100 or more
            // items counts as full.
            val listResult = repository.getRankingList(page = page, limit = PAGE_REQUEST_LIMIT)
            if (revision != requestRevision) return@launch
            when (listResult) {
                is ApiResult.Success -> {
                    val fetched = listResult.data
                    val source = if (reset) fetched else currentState.others + fetched
                    val seen = HashSet<Long>()
                    // seen.add returns false for a uid already kept, so the first occurrence wins;
                    // for example, appending [5, 6] to [4, 5] gives [4, 5, 6].
                    val merged = source.filter { user -> seen.add(user.uid) }
                    updateState {
                        copy(
                            topThree = topThree,
                            others = merged,
                            loading = false,
                            refreshing = false,
                            loadingMore = false,
                            page = page,
                            hasMore = fetched.size >= UNIAPP_DEFAULT_PAGE_SIZE,
                            loadMoreError = null,
                            errorMessage = null
                        )
                    }
                    // Only resets go on to load the current user and ranking.
                    if (!reset) return@launch
                    loadCurrentUser(revision)
                    // The ranking request is skipped while no current user is in state, for
                    // example when userRepository is null and no profile was ever loaded, leaving
                    // currentRank null.
                    val currentRanking = if (currentState.currentUser == null) {
                        null
                    } else {
                        repository.getCurrentRanking()
                    }
                    if (revision == requestRevision) {
                        updateState {
                            copy(
                                currentRank = (currentRanking as? ApiResult.Success)?.data,
                                currentRankLoading = false,
                            )
                        }
                    }
                }
                is ApiResult.Error -> fail(reset, listResult.message)
                is ApiResult.NetworkError -> fail(reset, NETWORK_ERROR_MESSAGE)
                else -> fail(reset, NETWORK_ERROR_MESSAGE)
            }
        }
    }

    /**
     * On failure, keeps the previously shown top three and shows a toast, and the list fetch
     * continues either way.
     */
    private suspend fun loadTopThreeOrKeepCurrent(): List<RankingUser> {
        return when (val result = repository.getTopThree()) {
            is ApiResult.Success -> result.data
            is ApiResult.Error -> currentState.topThree.also { sendEffect(RankingEffect.ShowToast(result.message)) }
            is ApiResult.NetworkError -> currentState.topThree.also { sendEffect(RankingEffect.ShowToast(NETWORK_ERROR_MESSAGE)) }
            else -> currentState.topThree
        }
    }

    /**
     * Returns without a change when there is no profile. The revision check keeps a stale profile
     * from overwriting state written by a newer fetch.
     */
    private suspend fun loadCurrentUser(revision: Long) {
        val profile = (userRepository?.getProfile() as? ApiResult.Success)?.data ?: return
        if (revision != requestRevision) return
        updateState {
            copy(
                currentUser = RankingUser(
                    uid = profile.id,
                    nickname = profile.nickname,
                    avatar = profile.avatarUrl.orEmpty(),
                    level = profile.level,
                    experience = profile.growthValue
                )
            )
        }
    }

    /**
     * Only reached after the revision check, so only the latest request reports errors. On a
     * reset, the full-screen error appears only when no list is shown, so a failed refresh over
     * loaded data keeps the list and just shows a toast.
     */
    private fun fail(reset: Boolean, message: String) {
        if (reset) updateState { copy(currentRankLoading = false) }
        updateState {
            if (reset) copy(
                loading = false,
                refreshing = false,
                loadingMore = false,
                errorMessage = if (others.isEmpty()) message else null
            ) else copy(loadingMore = false, loadMoreError = message)
        }
        sendEffect(RankingEffect.ShowToast(message))
    }

    private companion object {
        const val TOP_COUNT = 3
        const val UNIAPP_DEFAULT_PAGE_SIZE = 100
        /**
         * 3 + 100 = 103 items per request.
         */
        const val PAGE_REQUEST_LIMIT = TOP_COUNT + UNIAPP_DEFAULT_PAGE_SIZE
        const val NETWORK_ERROR_MESSAGE = "网络异常，请稍后重试"
    }
}
