/*
 * Loads the signed-in user's articles for the selected tab page by page, and turns events into
 * state updates and toast effects. handleEvent maps each event to fetch with reset, force and
 * pull-refresh flags. fetch guards against overlapping loads, marks the state as loading, then
 * launches a single job that runs its requests on the io dispatcher. That job resolves the user id once, requests one
 * page and merges the result into state. Results are dropped if fetchRevision or the tab changed
 * while the request was in flight.
 */
package com.garderex.userapp.feature.mine

import com.garderex.userapp.core.mvi.MviViewModel
import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.core.util.DefaultDispatcherProvider
import com.garderex.userapp.core.util.DispatcherProvider
import com.garderex.userapp.domain.repository.ArticleRepository
import com.garderex.userapp.domain.repository.UserRepository
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext

class MineNotesViewModel(
    private val repository: ArticleRepository,
    private val userRepository: UserRepository,
    dispatchers: DispatcherProvider = DefaultDispatcherProvider()
) : MviViewModel<MineNotesState, MineNotesEvent, MineNotesEffect>(MineNotesState(), dispatchers) {
    /**
     * Page size sent with every request, and also the threshold used to guess whether more pages
     * exist when the server reports no total.
     */
    private val pageSize = 20
    /**
     * Next page to request on load-more; a reset always requests page 1 and then sets this to 2.
     */
    private var page = 1
    /**
     * Filled by the first profile call that succeeds and reused afterwards; it stays null if that
     * call fails.
     */
    private var userId: Long? = null
    /**
     * Only reset fetches cancel this job; a load-more job is never cancelled here.
     */
    private var fetchJob: Job? = null
    // Bumped on every reset fetch so that responses of superseded requests are dropped.
    private var fetchRevision = 0L
    override fun handleEvent(event: MineNotesEvent) {
        when (event) {
            MineNotesEvent.Load -> fetch(reset = true, force = false)
            MineNotesEvent.Refresh -> fetch(reset = true, force = true)
            MineNotesEvent.PullRefresh -> fetch(reset = true, force = true, isPullRefresh = true)
            MineNotesEvent.LoadMore -> fetch(reset = false, force = true)
            is MineNotesEvent.SelectTab -> {
                // Selecting the tab already shown does nothing. Otherwise the list is cleared and
                // loading, refreshing and loadingMore are set before fetching.
                if (event.tab != currentState.tab) {
                    updateState {
                        it.copy(
                            tab = event.tab,
                            articles = emptyList(),
                            loading = true,
                            refreshing = false,
                            loadingMore = false,
                            hasMore = false,
                            error = null,
                            loadMoreError = null
                        )
                    }
                    // force is required because loading was just set to true, which the
                    // reset-while-loading guard would otherwise reject. Clearing refreshing and
                    // loadingMore above lets the next guard pass.
                    fetch(reset = true, force = true)
                }
            }
        }
    }

    private fun fetch(reset: Boolean, force: Boolean, isPullRefresh: Boolean = false) {
        // Load-more runs only when the state is idle and hasMore is true.
        if (!reset && (currentState.loading || currentState.refreshing || currentState.loadingMore || !currentState.hasMore)) return
        // A plain Load is ignored while a reset load is already running; Refresh, PullRefresh and
        // tab changes pass this check.
        if (reset && currentState.loading && !force) return
        // No reset starts while a refresh or load-more is in progress, even when forced.
        if (reset && (currentState.refreshing || currentState.loadingMore)) return
        val requestPage = if (reset) 1 else page
        if (reset) fetchRevision++
        val revision = fetchRevision
        if (reset) {
            fetchJob?.cancel()
            updateState {
                it.copy(
                    loading = !isPullRefresh,
                    refreshing = isPullRefresh,
                    loadingMore = false,
                    error = null,
                    loadMoreError = null
                )
            }
        } else updateState { it.copy(loadingMore = true, loadMoreError = null) }
        // The tab is captured before launching so a later tab switch can be detected when the
        // response arrives.
        val targetTab = currentState.tab
        fetchJob = launch {
            // If the profile lookup fails, the article request still runs with a null user id.
            if (userId == null) {
                when (val profileResult = withContext(dispatchers.io) { userRepository.getProfile() }) {
                    is ApiResult.Success -> userId = profileResult.data.id
                    else -> Unit
                }
            }
            when (val result = withContext(dispatchers.io) { repository.getUserArticles(requestPage, pageSize, targetTab.type, userId) }) {
                is ApiResult.Success -> {
                    if (revision != fetchRevision || targetTab != currentState.tab) return@launch
                    val items = result.data.first
                    val total = result.data.second ?: 0
                    // Dedup keeps the first copy of each id, so an article repeated on a later
                    // page keeps its earlier position.
                    val merged = (if (reset) items else currentState.articles + items)
                        .distinctBy { article -> article.id }
                    // Example with total 45: page 2 gives 2*20=40 < 45, so more is true; page 3
                    // gives 60 < 45, so more is false. With total 0, a full page of 20 items is
                    // taken to mean more may exist.
                    val more = if (total > 0) requestPage.toLong() * pageSize < total else items.size >= pageSize
                    page = requestPage + 1
                    updateState {
                        it.copy(
                            articles = merged,
                            loading = false,
                            refreshing = false,
                            loadingMore = false,
                            hasMore = more,
                            error = null,
                            loadMoreError = null
                        )
                    }
                }

                is ApiResult.Error -> {
                    if (revision != fetchRevision || targetTab != currentState.tab) return@launch
                    // A reset failure fills error. A load-more failure fills loadMoreError and
                    // keeps the previous error, so the loaded list stays usable.
                    updateState {
                        it.copy(
                            loading = false,
                            refreshing = false,
                            loadingMore = false,
                            error = if (reset) result.message else it.error,
                            loadMoreError = if (reset) null else result.message
                        )
                    }
                    sendEffect(MineNotesEffect.ShowToast(result.message))
                }

                is ApiResult.NetworkError -> {
                    if (revision != fetchRevision || targetTab != currentState.tab) return@launch
                    updateState {
                        it.copy(
                            loading = false,
                            refreshing = false,
                            loadingMore = false,
                            error = if (reset) "网络异常，请稍后重试" else it.error,
                            loadMoreError = if (reset) null else "网络异常，请稍后重试"
                        )
                    }
                    sendEffect(MineNotesEffect.ShowToast("网络异常，请稍后重试"))
                }

                else -> {
                    // Other results reset the flags in the same way, but unlike the branches above
                    // they send no toast.
                    if (revision != fetchRevision || targetTab != currentState.tab) return@launch
                    updateState {
                        it.copy(
                            loading = false,
                            refreshing = false,
                            loadingMore = false,
                            error = if (reset) "加载失败" else it.error,
                            loadMoreError = if (reset) null else "加载失败"
                        )
                    }
                }
            }
        }
    }

}
