/*
 * Drives a paged list of the current user's draft articles and their deletion in an MVI view
 * model. Events route either to load or to deleteDraft. load fetches the profile id once, then
 * requests pages. It tags each reset with a revision so stale responses are dropped, merges pages
 * without duplicate ids and works out whether more pages exist. The fields page, loadRevision,
 * userId and loadJob are shared across launches. deleteDraft removes the item locally only after
 * the server confirms, and signals AllDeleted when nothing is left.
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

class ArticleDraftViewModel(
    private val repository: ArticleRepository,
    private val userRepository: UserRepository,
    dispatchers: DispatcherProvider = DefaultDispatcherProvider(),
) : MviViewModel<ArticleDraftState, ArticleDraftEvent, ArticleDraftEffect>(
    ArticleDraftState(),
    dispatchers,
) {
    /**
     * Holds the latest load so that a reset can cancel it before starting its own.
     */
    private var loadJob: Job? = null
    /**
     * Bumped only by resets; each launch captures it, and a response whose captured value no
     * longer matches is discarded.
     */
    private var loadRevision = 0L
    /**
     * Cached after the first successful profile fetch; while it is null, every load tries the
     * profile again.
     */
    private var userId: Long? = null
    /**
     * Next page for LoadMore, advanced to requestPage + 1 only after a non-empty successful
     * response.
     */
    private var page = 1
    private val pageSize = 20

    override fun handleEvent(event: ArticleDraftEvent) {
        when (event) {
            ArticleDraftEvent.Load -> load(reset = true)
            ArticleDraftEvent.Refresh -> load(reset = true, refreshing = true)
            ArticleDraftEvent.LoadMore -> load(reset = false)
            is ArticleDraftEvent.Delete -> deleteDraft(event.articleId)
        }
    }

    private fun load(reset: Boolean, refreshing: Boolean = false) {
        val s = currentState
        // Only one load runs at a time, so a Refresh arriving during a LoadMore is ignored rather
        // than queued.
        if (s.loading || s.refreshing || s.loadingMore) return
        if (!reset && !s.hasMore) return

        val requestPage = if (reset) 1 else page
        // LoadMore keeps the current revision, so a reset issued later invalidates its response.
        val revision = if (reset) {
            (loadRevision + 1L).also { loadRevision = it }
        } else {
            loadRevision
        }
        if (reset) loadJob?.cancel()
        // A plain reset shows loading, a refresh shows refreshing and a LoadMore shows
        // loadingMore; LoadMore keeps any existing full-screen error.
        updateState {
            copy(
                loading = reset && !refreshing,
                refreshing = reset && refreshing,
                loadingMore = !reset,
                error = if (reset) null else error,
                loadMoreError = null,
            )
        }

        loadJob = launch {
            if (userId == null) {
                // Any non-success profile result leaves userId null, and the article request is
                // still sent with null.
                userId = (withContext(dispatchers.io) { userRepository.getProfile() } as? ApiResult.Success)?.data?.id
            }
            // Results of a load superseded by a newer reset are dropped
            when (val result = withContext(dispatchers.io) { repository.getUserArticles(requestPage, pageSize, MineNoteTab.NOTES.type, userId = userId, status = 2) }) {
                is ApiResult.Success -> {
                    if (revision != loadRevision) return@launch
                    val newArticles = result.data.first
                    val total = result.data.second ?: 0
                    // distinctBy keeps the first occurrence, so an item that shifted between pages
                    // on the server is not shown twice.
                    val mergedArticles = (if (reset) newArticles else currentState.drafts + newArticles)
                        .distinctBy { it.id }
                    // An empty merged list ends paging (hasMore false) and emits AllDeleted; page
                    // is not advanced.
                    if (mergedArticles.isEmpty()) {
                        updateState {
                            copy(
                                drafts = emptyList(),
                                loading = false,
                                refreshing = false,
                                loadingMore = false,
                                hasMore = false,
                                error = null,
                                loadMoreError = null,
                            )
                        }
                        sendEffect(ArticleDraftEffect.AllDeleted)
                        return@launch
                    }
                    page = requestPage + 1
                    // With pageSize 20 and total 45, page 2 gives 40 < 45 (more) and page 3 gives
                    // 60 < 45 (done); a non-positive total falls back to checking for a full page
                    // of 20.
                    val newHasMore = if (total > 0) {
                        requestPage.toLong() * pageSize < total
                    } else {
                        newArticles.size >= pageSize
                    }
                    updateState {
                        copy(
                            drafts = mergedArticles,
                            loading = false,
                            refreshing = false,
                            loadingMore = false,
                            hasMore = newHasMore,
                            error = null,
                            loadMoreError = null,
                        )
                    }
                }
                is ApiResult.Error -> {
                    if (revision != loadRevision) return@launch
                    // A failed reset sets the full-screen error; a failed LoadMore sets only
                    // loadMoreError and keeps the list and existing error.
                    updateState {
                        copy(
                            loading = false,
                            refreshing = false,
                            loadingMore = false,
                            error = if (reset) result.message else error,
                            loadMoreError = if (reset) null else result.message,
                        )
                    }
                    sendEffect(ArticleDraftEffect.ShowToast(result.message))
                }
                is ApiResult.NetworkError -> {
                    if (revision != loadRevision) return@launch
                    val message = "网络异常，请稍后重试"
                    updateState {
                        copy(
                            loading = false,
                            refreshing = false,
                            loadingMore = false,
                            error = if (reset) message else error,
                            loadMoreError = if (reset) null else message,
                        )
                    }
                    sendEffect(ArticleDraftEffect.ShowToast(message))
                }
                else -> {
                    // Unlike the other failures, this branch sends no toast.
                    if (revision != loadRevision) return@launch
                    val message = "加载失败"
                    updateState {
                        copy(
                            loading = false,
                            refreshing = false,
                            loadingMore = false,
                            error = if (reset) message else error,
                            loadMoreError = if (reset) null else message,
                        )
                    }
                }
            }
        }
    }

    private fun deleteDraft(articleId: Long) {
        launch {
            when (val result = repository.deleteArticle(articleId)) {
                is ApiResult.Success -> {
                    sendEffect(ArticleDraftEffect.ShowToast("删除成功"))
                    // Filters the drafts as they are when the response arrives, which may differ
                    // from the list when the delete was requested.
                    val remaining = currentState.drafts.filter { it.id != articleId }
                    if (remaining.isEmpty()) {
                        // The effect goes out before the state update, so collectors see
                        // AllDeleted while drafts still contain the removed item.
                        sendEffect(ArticleDraftEffect.AllDeleted)
                    }
                    updateState { copy(drafts = drafts.filter { it.id != articleId }) }
                }
                is ApiResult.Error -> sendEffect(ArticleDraftEffect.ShowToast("删除失败"))
                is ApiResult.NetworkError -> sendEffect(ArticleDraftEffect.ShowToast("网络异常"))
                else -> Unit
            }
        }
    }
}
