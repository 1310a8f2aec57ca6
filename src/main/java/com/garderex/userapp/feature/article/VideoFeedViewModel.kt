/*
 * Drives a vertical video feed and its comment sheet as an MVI view model: events arrive in
 * handleEvent, which dispatches to loaders and toggles that change state through updateState and
 * emit one-off effects such as toasts and login navigation. Video pages and comment pages each
 * carry a revision counter, so a response that arrives after a newer reset or refresh is dropped
 * instead of overwriting fresher data. Like, collect and comment actions pass through an optional
 * authentication gate first. Like and collect update the list at once and roll back if the server
 * call fails, and blocked authors are filtered out of both the videos and the comments.
 */
package com.garderex.userapp.feature.article

import com.garderex.userapp.core.auth.ensureAuthenticated
import com.garderex.userapp.core.mvi.MviViewModel
import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.core.util.DefaultDispatcherProvider
import com.garderex.userapp.core.util.DispatcherProvider
import com.garderex.userapp.domain.model.VideoArticle
import com.garderex.userapp.domain.model.withoutBlockedUsers
import com.garderex.userapp.domain.repository.ArticleRepository
import com.garderex.userapp.domain.repository.AuthRepository
import com.garderex.userapp.domain.repository.ContentSafetyRepository
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.withContext
import java.util.Collections

/**
 * Both authRepository and contentSafetyRepository are optional: without the first, gated actions
 * run directly. Without the second, the blocked-user set is empty and nothing is filtered.
 */
class VideoFeedViewModel(
    private val initialVideoId: Long,
    private val repository: ArticleRepository,
    private val videoType: String = "list",
    dispatchers: DispatcherProvider = DefaultDispatcherProvider(),
    private val authRepository: AuthRepository? = null,
    private val contentSafetyRepository: ContentSafetyRepository? = null
) : MviViewModel<VideoFeedState, VideoFeedEvent, VideoFeedEffect>(
    initialState = VideoFeedState(),
    dispatchers = dispatchers
) {
    /**
     * Guards load so the Load sent from init fetches the first page only once. Retry clears it to
     * allow another initial fetch.
     */
    private var loaded = false
    private var videoJob: Job? = null
    /**
     * Bumped by every INITIAL or REFRESH load. A finished request whose captured revision no
     * longer matches is discarded.
     */
    private var videoRevision = 0L
    /**
     * Bumped by every comment reset and by closing the sheet, so pending comment responses for an
     * older session are ignored.
     */
    private var commentsRevision = 0L
    /**
     * Video ids with a like request in flight. A second tap on the same video is ignored until the
     * request completes.
     */
    private val likeRequests: MutableSet<Long> = Collections.synchronizedSet(linkedSetOf<Long>())
    private val collectRequests: MutableSet<Long> = Collections.synchronizedSet(linkedSetOf<Long>())

    init {
        sendEvent(VideoFeedEvent.Load)
    }

    override fun handleEvent(event: VideoFeedEvent) {
        when (event) {
            VideoFeedEvent.Load -> load()
            VideoFeedEvent.Retry -> {
                loaded = false
                load()
            }

            VideoFeedEvent.Refresh -> loadPage(page = 1, mode = VideoLoadMode.REFRESH)
            VideoFeedEvent.RetryLoadMore -> loadNextPage()
            is VideoFeedEvent.PageChanged -> pageChanged(event.index)
            is VideoFeedEvent.ToggleLike -> requireAuthentication { toggleLike(event.videoId) }
            is VideoFeedEvent.ToggleCollect -> requireAuthentication { toggleCollect(event.videoId) }
            is VideoFeedEvent.OpenComments -> openComments(event.videoId)
            VideoFeedEvent.CloseComments -> closeComments()
            // Refresh and load-more act on the video whose sheet is open. With no sheet open,
            // commentsVideoId is null and the event does nothing.
            VideoFeedEvent.RefreshComments -> currentState.commentsVideoId?.let {
                loadComments(videoId = it, reset = true, refreshing = true)
            }

            VideoFeedEvent.LoadMoreComments -> currentState.commentsVideoId?.let {
                loadComments(videoId = it, reset = false)
            }

            is VideoFeedEvent.AddComment -> requireAuthentication { addComment(event.videoId, event.content) }
        }
    }

    /**
     * With no auth repository the action runs synchronously. Otherwise it runs later in a
     * coroutine, only when ensureAuthenticated returns true; the lambda passed in sends
     * NavigateToLogin.
     */
    private fun requireAuthentication(action: () -> Unit) {
        val auth = authRepository
        if (auth == null) {
            action()
            return
        }
        launch {
            val authenticated = ensureAuthenticated(auth.observeSession()) {
                sendEffect(VideoFeedEffect.NavigateToLogin)
            }
            if (authenticated) action()
        }
    }

    private fun load() {
        if (loaded) return
        loaded = true
        loadPage(page = 1, mode = VideoLoadMode.INITIAL)
    }

    /**
     * Out-of-range indices, including any index while the list is empty, are ignored. Prefetch
     * starts near the end: with 5 videos (lastIndex 4), reaching index 3 or 4 requests the next
     * page.
     */
    private fun pageChanged(index: Int) {
        if (index !in currentState.videos.indices) return
        updateState { it.copy(currentIndex = index) }
        if (index >= currentState.videos.lastIndex - 1) loadNextPage()
    }

    /**
     * Only one request at a time: append is skipped while any load is running or when the last
     * page came back short.
     */
    private fun loadNextPage() {
        val state = currentState
        if (
            !state.hasMore ||
            state.loading ||
            state.refreshing ||
            state.isLoadingMore
        ) return
        loadPage(page = state.page + 1, mode = VideoLoadMode.APPEND)
    }

    private fun loadPage(page: Int, mode: VideoLoadMode) {
        val currentState = currentState
        // A refresh is dropped while an initial load or another refresh is pending. INITIAL is not
        // guarded here because load already is.
        if (mode == VideoLoadMode.REFRESH && (currentState.loading || currentState.refreshing)) {
            return
        }

        // A new revision invalidates responses of earlier non-append loads.
        val revision = if (mode == VideoLoadMode.APPEND) videoRevision else ++videoRevision
        if (mode != VideoLoadMode.APPEND) {
            // Only non-append loads cancel the previous job, which may be an append. Appends never
            // cancel anything because loadNextPage already prevents overlap.
            videoJob?.cancel()
        }
        updateState {
            it.copy(
                loading = mode == VideoLoadMode.INITIAL && it.videos.isEmpty(),
                refreshing = mode == VideoLoadMode.REFRESH,
                isLoadingMore = mode == VideoLoadMode.APPEND,
                error = if (mode == VideoLoadMode.APPEND) it.error else null,
                loadMoreError = null
            )
        }
        videoJob = launch {
            // Reads the current session once to pick the user id for the blocked-user lookup.
            // Without a session or auth repository the fallback id is used.
            val userId = authRepository?.observeSession()?.firstOrNull()?.userId ?: 0L
            val blockedUserIds = contentSafetyRepository?.blockedUserIds(userId).orEmpty()
            val result = withContext(dispatchers.io) { repository.getVideos(page, PAGE_SIZE, initialVideoId, videoType) }
            // Checked after the network call so a response from a superseded load never touches
            // state.
            if (revision != videoRevision) return@launch
            when (result) {
                is ApiResult.Success -> {
                    updateState { state ->
                        val previousVideoId = state.videos.getOrNull(state.currentIndex)?.id
                        val newVideos = result.data.filter {
                            // Drops entries with non-positive ids, blank video URLs or blocked
                            // authors before merging.
                            it.id > 0 && it.videoUrl.isNotBlank() && it.userId !in blockedUserIds
                        }
                        val mergedVideos = when (mode) {
                            // Appending keeps the first copy of any duplicate id, so videos
                            // already shown keep their position.
                            VideoLoadMode.APPEND -> (state.videos + newVideos).distinctBy { it.id }
                            VideoLoadMode.INITIAL, VideoLoadMode.REFRESH -> newVideos.distinctBy { it.id }
                        }
                        val currentIndex = when (mode) {
                            // After a refresh the viewer stays on the same video if it is still
                            // present. If it vanished, indexOfFirst gives -1, which is coerced to
                            // 0.
                            VideoLoadMode.REFRESH -> mergedVideos
                                .indexOfFirst { it.id == previousVideoId }
                                .coerceAtLeast(0)

                            else -> state.currentIndex.coerceIn(
                                0,
                                mergedVideos.lastIndex.coerceAtLeast(0)
                            )
                        }
                        state.copy(
                            videos = mergedVideos,
                            currentIndex = currentIndex,
                            page = page,
                            hasMore = result.data.size >= PAGE_SIZE,
                            loading = false,
                            refreshing = false,
                            isLoadingMore = false,
                            error = null,
                            loadMoreError = null,
                            currentUserId = userId,
                            blockedUserIds = blockedUserIds
                        )
                    }
                }

                is ApiResult.Error -> finishLoadWithError(mode, result.message)
                is ApiResult.NetworkError -> finishLoadWithError(mode, "网络异常，请稍后重试")
                else -> finishLoadWithError(mode, "视频加载失败")
            }
        }
    }

    /**
     * An inline error is kept only when an initial load leaves the feed empty. Append failures go
     * to loadMoreError for a retry footer, and every other failure is announced with a toast.
     */
    private fun finishLoadWithError(mode: VideoLoadMode, message: String) {
        updateState {
            it.copy(
                loading = false,
                refreshing = false,
                isLoadingMore = false,
                error = if (mode == VideoLoadMode.INITIAL && it.videos.isEmpty()) message else null,
                loadMoreError = if (mode == VideoLoadMode.APPEND) message else null
            )
        }
        if (mode != VideoLoadMode.APPEND) sendEffect(VideoFeedEffect.ShowToast(message))
    }

    private fun toggleLike(videoId: Long) {
        // The set add fails when a request for this video is already pending. The id is removed
        // again if the video is not in the list.
        if (!likeRequests.add(videoId)) return
        val currentVideo = currentState.videos.firstOrNull { it.id == videoId } ?: run {
            likeRequests.remove(videoId)
            return
        }
        val nextLiked = !currentVideo.liked
        // Optimistic update: liking 10 gives 11. Unliking at 0 would give -1 and is clamped to 0.
        replaceVideo(videoId) {
            it.copy(
                likeCount = (it.likeCount + if (nextLiked) 1 else -1).coerceAtLeast(0),
                liked = nextLiked
            )
        }
        launch(dispatchers.io) {
            val result = repository.toggle(type = 0, bookId = videoId)
            if (result !is ApiResult.Success) {
                // Restores the snapshot taken before the optimistic change rather than reversing
                // the delta.
                replaceVideo(videoId) { currentVideo }
                sendEffect(VideoFeedEffect.ShowToast("点赞失败"))
            }
            // Released on success and failure alike so the video can be toggled again.
            likeRequests.remove(videoId)
        }
    }

    /**
     * Mirrors toggleLike for collection state, with its own in-flight set and a different toggle
     * type.
     */
    private fun toggleCollect(videoId: Long) {
        if (!collectRequests.add(videoId)) return
        val currentVideo = currentState.videos.firstOrNull { it.id == videoId } ?: run {
            collectRequests.remove(videoId)
            return
        }
        val nextCollected = !currentVideo.collected
        replaceVideo(videoId) {
            it.copy(
                collectCount = (it.collectCount + if (nextCollected) 1 else -1).coerceAtLeast(0),
                collected = nextCollected
            )
        }
        launch(dispatchers.io) {
            val result = repository.toggle(type = 1, bookId = videoId)
            if (result !is ApiResult.Success) {
                replaceVideo(videoId) { currentVideo }
                sendEffect(VideoFeedEffect.ShowToast("收藏失败"))
            }
            collectRequests.remove(videoId)
        }
    }

    /**
     * Clears the previous sheet contents first, so the following reset load sees an empty list and
     * raises commentsLoading.
     */
    private fun openComments(videoId: Long) {
        updateState {
            it.copy(
                showComments = true,
                commentsVideoId = videoId,
                comments = emptyList(),
                commentsLoading = true,
                commentsRefreshing = false,
                commentsPage = 0,
                commentsHasMore = true,
                commentsLoadingMore = false,
                commentsError = null,
                commentsLoadMoreError = null
            )
        }
        loadComments(videoId = videoId, reset = true)
    }

    private fun closeComments() {
        // Invalidates any pending comment response, so reopening or switching videos cannot
        // receive stale pages.
        commentsRevision += 1
        updateState {
            it.copy(
                showComments = false,
                commentsVideoId = null,
                commentsLoading = false,
                commentsRefreshing = false,
                commentsLoadingMore = false
            )
        }
    }

    private fun loadComments(videoId: Long, reset: Boolean, refreshing: Boolean = false) {
        val current = currentState
        // Reset loads always proceed and supersede earlier ones through the revision. Paging loads
        // wait for any pending request and stop once commentsHasMore is false.
        if (
            !reset &&
            (
                current.commentsLoading ||
                    current.commentsRefreshing ||
                    current.commentsLoadingMore ||
                    !current.commentsHasMore
                )
        ) {
            return
        }
        val pageToLoad = if (reset) 1 else current.commentsPage + 1
        // Only a reset starts a new revision, so a page-2 request is dropped if a reset began
        // while it was in flight.
        val revision = if (reset) ++commentsRevision else commentsRevision
        updateState {
            if (reset) {
                it.copy(
                    commentsLoading = it.comments.isEmpty() && !refreshing,
                    commentsRefreshing = refreshing,
                    commentsLoadingMore = false,
                    commentsError = null,
                    commentsLoadMoreError = null
                )
            } else {
                it.copy(
                    commentsLoadingMore = true,
                    commentsLoadMoreError = null
                )
            }
        }

        launch {
            val result = withContext(dispatchers.io) { repository.getCommentsPage(
                bookId = videoId,
                page = pageToLoad,
                limit = COMMENT_PAGE_SIZE
            ) }
            // Drops the response if a newer reset happened, the sheet closed, or it now shows
            // another video.
            if (
                revision != commentsRevision ||
                currentState.commentsVideoId != videoId
            ) {
                return@launch
            }
            if (result is ApiResult.Success) {
                val (comments, total) = result.data
                if (currentState.commentsVideoId != videoId) return@launch
                updateState { state ->
                    val safeComments = comments.withoutBlockedUsers(state.blockedUserIds)
                    val mergedComments = if (reset) {
                        safeComments
                    } else {
                        (state.comments + safeComments).distinctBy { it.id }
                    }
                    state.copy(
                        comments = mergedComments,
                        commentsLoading = false,
                        commentsRefreshing = false,
                        commentsPage = pageToLoad,
                        commentsHasMore = pageToLoad * COMMENT_PAGE_SIZE < total,
                        commentsLoadingMore = false,
                        commentsError = null,
                        commentsLoadMoreError = null
                    )
                }
            } else {
                if (currentState.commentsVideoId != videoId) return@launch
                updateState {
                    it.copy(
                        commentsLoading = false,
                        commentsRefreshing = false,
                        commentsLoadingMore = false,
                        commentsError = if (reset && it.comments.isEmpty()) {
                            "评论加载失败，请稍后重试"
                        } else {
                            null
                        },
                        commentsLoadMoreError = if (!reset) "评论加载失败，请稍后重试" else null
                    )
                }
            }
        }
    }

    private fun addComment(videoId: Long, content: String) {
        // Whitespace-only input is rejected with a toast. The trimmed text is what gets sent.
        val text = content.trim()
        if (text.isEmpty()) {
            sendEffect(VideoFeedEffect.ShowToast("评论内容不能为空"))
            return
        }
        // Only one submission at a time. The flag is cleared on both outcomes below.
        if (currentState.commentSubmitting) return
        updateState { it.copy(commentSubmitting = true) }
        launch(dispatchers.io) {
            when (repository.addComment(videoId, text)) {
                is ApiResult.Success -> {
                    // Bumps the local comment count instead of refetching the video.
                    replaceVideo(videoId) { it.copy(commentCount = it.commentCount + 1) }
                    updateState { it.copy(commentSubmitting = false) }
                    sendEffect(VideoFeedEffect.CommentAdded(videoId))
                    // Reloads from page 1 only if the sheet is still open on the commented video,
                    // so the new comment appears in the list.
                    if (
                        currentState.showComments &&
                        currentState.commentsVideoId == videoId
                    ) {
                        loadComments(videoId = videoId, reset = true)
                    }
                }

                else -> {
                    updateState { it.copy(commentSubmitting = false) }
                    sendEffect(VideoFeedEffect.ShowToast("评论失败"))
                }
            }
        }
    }

    /**
     * Applies the transform to every entry with this id and leaves the others unchanged. If the id
     * is missing, the list is copied unchanged.
     */
    private fun replaceVideo(videoId: Long, transform: (VideoArticle) -> VideoArticle) {
        updateState {
            it.copy(videos = it.videos.map { item -> if (item.id == videoId) transform(item) else item })
        }
    }

    /**
     * INITIAL is the first fetch, REFRESH replaces the list while trying to keep the current
     * video, and APPEND adds the next page.
     */
    private enum class VideoLoadMode {
        INITIAL,
        REFRESH,
        APPEND
    }

    private companion object {
        /**
         * PAGE_SIZE is the video page request size and the threshold for hasMore.
         * COMMENT_PAGE_SIZE plays the same role for comment paging.
         */
        const val PAGE_SIZE = 5
        const val COMMENT_PAGE_SIZE = 20
    }
}
