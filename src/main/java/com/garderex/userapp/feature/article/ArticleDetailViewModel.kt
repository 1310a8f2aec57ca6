/*
 * Drives the article detail screen: it loads the article, pages its comments, and handles likes,
 * collects, follows, comments, reports, blocks and deletions. Events pass through handleEvent, and
 * every action that changes data is first gated by a session check. Optimistic toggles update
 * state at once and roll back on failure. Comment loads are tagged with a revision so that an
 * older page cannot overwrite a newer reset. Blocked user ids live in state and are applied to
 * every comment list written there.
 *
 * Works on a nested comment tree: searches it depth first for one id, or rebuilds it without one.
 */
package com.garderex.userapp.feature.article

import com.garderex.userapp.core.mvi.MviViewModel
import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.core.util.DefaultDispatcherProvider
import com.garderex.userapp.core.util.DispatcherProvider
import com.garderex.userapp.domain.model.ArticleComment
import com.garderex.userapp.domain.model.ReportTargetType
import com.garderex.userapp.domain.model.canReportOrBlockUser
import com.garderex.userapp.domain.model.showUserFollowAction
import com.garderex.userapp.domain.model.withoutBlockedUsers
import com.garderex.userapp.domain.repository.ArticleRepository
import com.garderex.userapp.domain.repository.AuthRepository
import com.garderex.userapp.domain.repository.ContentSafetyRepository
import com.garderex.userapp.domain.repository.UserRepository
import com.garderex.userapp.domain.usecase.SubmissionIdentity
import com.garderex.userapp.domain.usecase.checkSubmissionIdentity
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.withContext

private const val COMMENT_PAGE_SIZE = 20

/** 递归查找评论树中 [commentId]，取首条命中即停（命中不下钻）。 */
private fun List<ArticleComment>.findComment(
  commentId: Long,
): ArticleComment? {
  forEach { c ->
    val hit = if (c.id == commentId) c else c.replyList.findComment(commentId)
    if (hit != null) return hit
  }
  return null
}

/** 递归剔除评论树中的 [commentId]（连同任意层级的子孙回复一起清掉）。 */
private fun List<ArticleComment>.withoutComment(
  commentId: Long,
): List<ArticleComment> =
  filter { it.id != commentId }.map { it.copy(replyList = it.replyList.withoutComment(commentId)) }

class ArticleDetailViewModel(
    val articleId: Long,
    private val repository: ArticleRepository,
    private val userRepository: UserRepository,
    private val authRepository: AuthRepository,
    private val contentSafetyRepository: ContentSafetyRepository,
    dispatchers: DispatcherProvider = DefaultDispatcherProvider()
) : MviViewModel<ArticleDetailState, ArticleDetailEvent, ArticleDetailEffect>(
    initialState = ArticleDetailState(),
    dispatchers = dispatchers
) {
    /**
     * Set while a comment submission is running so that repeated taps are dropped; it is cleared
     * in addComment's finally block, on every exit path.
     */
    private var commentSubmitting = false
    /**
     * Guards the detail request only. It is cleared before the follow-up comment load starts, so
     * during a refresh the isRefreshing flag is what keeps load from running twice.
     */
    private var detailLoadInProgress = false
    /**
     * Bumped on every reset load. A page request captures the value when it starts and discards
     * its result if the value has changed since.
     */
    private var commentsRevision = 0L

    /**
     * The first load is triggered from construction, so the screen starts fetching without waiting
     * for the UI to send anything.
     */
    init {
        sendEvent(ArticleDetailEvent.Load)
    }

    /**
     * Every branch except Load, Refresh and LoadMoreComments is wrapped in requireAuthentication,
     * so those actions run only after a session with a positive user id is found.
     */
    override fun handleEvent(event: ArticleDetailEvent) {
        when (event) {
            ArticleDetailEvent.Load -> load()
            ArticleDetailEvent.Refresh -> load(refreshing = true)
            ArticleDetailEvent.LoadMoreComments -> loadComments(reset = false)
            ArticleDetailEvent.ToggleLike -> { requireAuthentication { toggleLike() } }
            ArticleDetailEvent.ToggleCollect -> { requireAuthentication { toggleCollect() } }
            ArticleDetailEvent.ToggleFollow -> { requireAuthentication { toggleFollow() } }
            is ArticleDetailEvent.AddComment -> { requireAuthentication { addComment(event) } }
            is ArticleDetailEvent.LikeComment -> { requireAuthentication { likeComment(event.commentId) } }
            ArticleDetailEvent.ReportArticle -> { requireAuthentication { reportArticle() } }
            ArticleDetailEvent.BlockArticleAuthor -> { requireAuthentication { blockArticleAuthor() } }
            is ArticleDetailEvent.ReportComment -> { requireAuthentication { reportComment(event.commentId) } }
            is ArticleDetailEvent.BlockCommentAuthor -> { requireAuthentication { blockCommentAuthor(event.commentId) } }
            is ArticleDetailEvent.DeleteComment -> { requireAuthentication { deleteComment(event.commentId) } }
        }
    }

    /**
     * Reads only the first value the session flow emits. A missing session or an id of zero or
     * less sends NavigateToLogin. Otherwise the id is stored in state before action runs, so the
     * action's own checks see the current user.
     */
    private fun requireAuthentication(action: () -> Unit) {
        launch {
            val userId = authRepository.observeSession().firstOrNull()?.userId
            if (userId == null || userId <= 0L) {
                sendEffect(ArticleDetailEffect.NavigateToLogin)
            } else {
                updateState { it.copy(currentUserId = userId) }
                action()
            }
        }
    }

    /**
     * Ignores the call while a detail request or a refresh is still in flight. The blocked-user
     * list is refreshed in parallel with the detail request.
     */
    private fun load(refreshing: Boolean = false) {
        if (detailLoadInProgress || currentState.isRefreshing) return
        detailLoadInProgress = true
        refreshSafety()
        launch {
            updateState {
                if (refreshing) it.copy(isRefreshing = true, detailError = null)
                else it.copy(isLoading = true, detailError = null)
            }
            when (val result = repository.getDetail(articleId)) {
                is ApiResult.Success -> updateState { it.copy(detail = result.data, isLoading = false) }
                is ApiResult.Error -> finishDetailLoadFailure(result.message)
                is ApiResult.NetworkError -> finishDetailLoadFailure("加载失败，请稍后重试")
                else -> finishDetailLoadFailure("加载失败，请稍后重试")
            }
            detailLoadInProgress = false
            // Comments are reloaded from page 1 whether or not the detail succeeded. For a
            // refresh, finishRefresh makes that comment load clear isRefreshing.
            loadComments(reset = true, finishRefresh = refreshing)
        }
    }

    /**
     * If a detail is already shown, the stale one stays on screen and the failure appears as a
     * toast. If not, the message goes into detailError for a full error view.
     */
    private fun finishDetailLoadFailure(message: String) {
        val keepCachedDetail = currentState.detail != null
        updateState { it.copy(isLoading = false, detailError = if (keepCachedDetail) null else message) }
        if (keepCachedDetail) sendEffect(ArticleDetailEffect.ShowToast(message))
    }

    private fun loadComments(reset: Boolean, finishRefresh: Boolean = false) {
        val state = currentState
        // A load-more is skipped while any comment load is running or when no pages remain. A
        // reset always proceeds.
        if (!reset && (state.commentsLoading || state.commentsLoadingMore || !state.commentsHasMore)) return
        val nextPage = if (reset) 1 else state.commentsPage + 1
        if (reset) commentsRevision += 1L
        val revision = commentsRevision
        // On reset the loading spinner shows only when the list is empty, so existing comments
        // stay visible while page 1 reloads.
        updateState { if (reset) it.copy(commentsLoading = it.comments.isEmpty(), commentsLoadingMore = false, commentsError = null, commentsErrorToast = null) else it.copy(commentsLoadingMore = true, commentsErrorToast = null) }
        launch {
            val result = withContext(dispatchers.io) { repository.getCommentsPage(articleId, nextPage, COMMENT_PAGE_SIZE) }
            // A newer reset load has started; this page is stale.
            if (revision != commentsRevision) {
                if (finishRefresh) updateState { it.copy(isRefreshing = false) }
                return@launch
            }
            when (result) {
                is ApiResult.Success -> {
                    updateState {
                        val loadedComments = result.data.first.withoutBlockedUsers(it.blockedUserIds)
                        // Appended pages are de-duplicated by id, because a comment can appear on
                        // two neighbouring pages when the server list shifts between requests.
                        val comments = if (reset) loadedComments else (it.comments + loadedComments).distinctBy { comment -> comment.id }
                        it.copy(
                            comments = comments,
                            isRefreshing = if (finishRefresh) false else it.isRefreshing,
                            commentsLoading = false,
                            commentsPage = nextPage,
                            commentsHasMore = nextPage * COMMENT_PAGE_SIZE < result.data.second,
                            commentsLoadingMore = false,
                            commentsError = null,
                            commentsErrorToast = null
                        )
                    }
                }
                is ApiResult.Error -> finishCommentsFailure(reset, finishRefresh, result.message)
                is ApiResult.NetworkError -> finishCommentsFailure(reset, finishRefresh, "评论加载失败，请稍后重试")
                else -> finishCommentsFailure(reset, finishRefresh, "评论加载失败，请稍后重试")
            }
        }
    }

    /**
     * A reset that fails with an empty list shows the inline commentsError. A failed load-more
     * sets commentsErrorToast instead.
     */
    private fun finishCommentsFailure(reset: Boolean, finishRefresh: Boolean, message: String) {
        updateState {
            it.copy(
                isRefreshing = if (finishRefresh) false else it.isRefreshing,
                commentsLoading = false,
                commentsLoadingMore = false,
                commentsError = if (reset && it.comments.isEmpty()) message else null,
                commentsErrorToast = if (reset) null else message
            )
        }
        // No toast is sent when the list is empty and this is not a refresh, because the inline
        // error already covers that case. Any other failure also gets a toast.
        if (currentState.comments.isEmpty() && !finishRefresh) return
        sendEffect(ArticleDetailEffect.ShowToast(message))
    }

    /**
     * Uses 0 as the user id when there is no session. It stores that id, the fetched blocked ids,
     * and a comment list filtered by them.
     */
    private fun refreshSafety() { launch { val userId = authRepository.observeSession().firstOrNull()?.userId ?: 0L; val blocked = contentSafetyRepository.blockedUserIds(userId); updateState { it.copy(currentUserId = userId, blockedUserIds = blocked, comments = it.comments.withoutBlockedUsers(blocked)) } } }

    /**
     * Updates the UI optimistically. With likeCount 5 and liked false, the state shows 6 and liked
     * at once. The count is clamped at 0 so an unlike cannot go negative.
     */
    private fun toggleLike() {
        val detail = currentState.detail ?: return
        val nextLiked = !detail.liked
        updateState { it.copy(detail = detail.copy(liked = nextLiked, likeCount = (detail.likeCount + if (nextLiked) 1 else -1).coerceAtLeast(0L))) }
        launch {
            val result = repository.toggle(0, detail.id)
            if (result !is ApiResult.Success) {
                // On failure only the liked flag and the count are restored to their pre-tap
                // values. Other fields of the current detail are kept.
                updateState { it.copy(detail = currentState.detail?.copy(likeCount = detail.likeCount, liked = detail.liked)) }
                sendEffect(ArticleDetailEffect.ShowToast("点赞失败"))
            }
        }
    }

    private fun toggleCollect() {
        val detail = currentState.detail ?: return
        val nextCollected = !detail.collected
        // Works the same way as toggleLike, applied to the collected flag and collectCount.
        updateState { it.copy(detail = detail.copy(collected = nextCollected, collectCount = (detail.collectCount + if (nextCollected) 1 else -1).coerceAtLeast(0L))) }
        launch {
            val result = repository.toggle(1, detail.id)
            if (result !is ApiResult.Success) {
                updateState { it.copy(detail = currentState.detail?.copy(collectCount = detail.collectCount, collected = detail.collected)) }
                sendEffect(ArticleDetailEffect.ShowToast("收藏失败"))
            }
        }
    }

    private fun toggleFollow() {
        val detail = currentState.detail ?: return
        // Stops here when showUserFollowAction rejects this viewer and author pair. No optimistic
        // change is made in that case.
        if (!showUserFollowAction(currentState.currentUserId, detail.userId)) return
        val nextFollowed = !detail.followed
        updateState { it.copy(detail = detail.copy(followed = nextFollowed)) }
        launch {
            val result = repository.toggle(2, followedId = detail.userId)
            if (result !is ApiResult.Success) {
                updateState { it.copy(detail = currentState.detail?.copy(followed = detail.followed)) }
                sendEffect(ArticleDetailEffect.ShowToast("操作失败"))
            }
        }
    }

    private fun addComment(event: ArticleDetailEvent.AddComment) {
        // The text is trimmed before the blank check, so whitespace-only input counts as empty.
        val content = event.content.trim()
        val detail = currentState.detail ?: return
        if (commentSubmitting) return
        commentSubmitting = true
        launch {
            try {
            // The identity check runs before the blank-content check. An unverified user is sent
            // to real-name verification even if the text is empty.
            when (val identity = userRepository.checkSubmissionIdentity()) {
                SubmissionIdentity.Required -> { sendEffect(ArticleDetailEffect.RequireRealName); return@launch }
                is SubmissionIdentity.Unavailable -> { sendEffect(ArticleDetailEffect.ShowToast(identity.message)); return@launch }
                SubmissionIdentity.Verified -> Unit
            }
            if (content.isBlank()) { sendEffect(ArticleDetailEffect.ShowToast("有内容才能发送哦")); return@launch }
            // Sent as a reply only when parentId, replyUserId and oneLevelId are all present. If
            // any is null, it is posted as a top-level comment.
            val result = if (event.parentId != null && event.replyUserId != null && event.oneLevelId != null) {
                repository.replyToComment(detail.id, content, event.parentId, event.replyUserId, event.oneLevelId)
            } else {
                repository.addComment(detail.id, content)
            }
            when (result) {
                is ApiResult.Success -> {
                    sendEffect(ArticleDetailEffect.ShowToast("您的评论已发布"))
                    sendEffect(ArticleDetailEffect.CommentSubmitted)
                    // The comment count is raised locally by one, then page 1 is reloaded so the
                    // new comment appears.
                    updateState { it.copy(detail = currentState.detail?.copy(commentCount = (currentState.detail?.commentCount ?: 0L) + 1L)) }
                    loadComments(reset = true)
                }
                is ApiResult.Error -> sendEffect(ArticleDetailEffect.ShowToast("评论失败"))
                is ApiResult.NetworkError, is ApiResult.Exception -> sendEffect(ArticleDetailEffect.ShowToast("网络异常，请稍后重试"))
            }
            } finally {
                commentSubmitting = false
            }
        }
    }

    /**
     * A successful like reloads comments from page 1 instead of patching one entry. A failure
     * shows a toast and changes nothing.
     */
    private fun likeComment(commentId: Long) { launch { if (repository.toggleCommentLike(commentId) is ApiResult.Success) loadComments(reset = true) else sendEffect(ArticleDetailEffect.ShowToast("点赞失败")) } }

    /**
     * The report falls back to the article content when the title is blank. It is rejected
     * silently when canReportOrBlockUser refuses the pair.
     */
    private fun reportArticle() { val detail = currentState.detail ?: return; if (!canReportOrBlockUser(currentState.currentUserId, detail.userId)) return; contentSafetyRepository.report(currentState.currentUserId, ReportTargetType.ARTICLE, detail.id.toString(), detail.userId, detail.userName, detail.title.ifBlank { detail.content }, "不良内容"); sendEffect(ArticleDetailEffect.ShowToast("举报已记录")) }

    /**
     * The block must succeed before a report is filed. After a successful block, the screen is
     * closed with CloseAfterBlock, because the article belongs to the blocked author.
     */
    private fun blockArticleAuthor() { val detail = currentState.detail ?: return; if (!canReportOrBlockUser(currentState.currentUserId, detail.userId)) return; if (!contentSafetyRepository.blockUser(currentState.currentUserId, detail.userId, detail.userName)) { sendEffect(ArticleDetailEffect.ShowToast("无法屏蔽该用户")); return }; contentSafetyRepository.report(currentState.currentUserId, ReportTargetType.ARTICLE, detail.id.toString(), detail.userId, detail.userName, detail.title.ifBlank { detail.content }, "屏蔽用户"); sendEffect(ArticleDetailEffect.ShowToast("已屏蔽该用户")); sendEffect(ArticleDetailEffect.CloseAfterBlock) }

    private fun reportComment(commentId: Long) { val comment = currentState.comments.findComment(commentId) ?: return; if (!canReportOrBlockUser(currentState.currentUserId, comment.userId)) return; contentSafetyRepository.report(currentState.currentUserId, ReportTargetType.COMMENT, comment.id.toString(), comment.userId, comment.userName, comment.content, "不良内容"); sendEffect(ArticleDetailEffect.ShowToast("举报已记录")) }

    /**
     * After blocking, the blocked ids are read again and applied to the loaded comments. The
     * author's comments disappear without a reload.
     */
    private fun blockCommentAuthor(commentId: Long) { val comment = currentState.comments.findComment(commentId) ?: return; if (!canReportOrBlockUser(currentState.currentUserId, comment.userId)) return; if (!contentSafetyRepository.blockUser(currentState.currentUserId, comment.userId, comment.userName)) { sendEffect(ArticleDetailEffect.ShowToast("无法屏蔽该用户")); return }; contentSafetyRepository.report(currentState.currentUserId, ReportTargetType.COMMENT, comment.id.toString(), comment.userId, comment.userName, comment.content, "屏蔽用户"); val blocked = contentSafetyRepository.blockedUserIds(currentState.currentUserId); updateState { it.copy(blockedUserIds = blocked, comments = it.comments.withoutBlockedUsers(blocked)) }; sendEffect(ArticleDetailEffect.ShowToast("已屏蔽该用户")) }

    private fun deleteComment(commentId: Long) {
        val comment = currentState.comments.findComment(commentId) ?: return
        // Only the signed-in user's own comments can be deleted. This check runs before any
        // request is sent.
        if (comment.userId != currentState.currentUserId) {
            sendEffect(ArticleDetailEffect.ShowToast("只能删除自己的评论"))
            return
        }
        launch {
            when (val result = repository.deleteComment(commentId)) {
                is ApiResult.Success -> {
                    // The comment is removed locally and the count is lowered by one, clamped at
                    // 0; page 1 is then reloaded so later pages line up with the server again.
                    updateState { state ->
                        val comments = state.comments.withoutComment(commentId)
                        state.copy(
                            comments = comments,
                            detail = state.detail?.let { it.copy(commentCount = (it.commentCount - 1L).coerceAtLeast(0L)) }
                        )
                    }
                    sendEffect(ArticleDetailEffect.ShowToast("评论已删除"))
                    loadComments(reset = true)
                }
                is ApiResult.Error -> sendEffect(ArticleDetailEffect.ShowToast(result.message))
                is ApiResult.NetworkError, is ApiResult.Exception -> sendEffect(ArticleDetailEffect.ShowToast("网络异常，请稍后重试"))
                else -> sendEffect(ArticleDetailEffect.ShowToast("删除失败"))
            }
        }
    }
}
