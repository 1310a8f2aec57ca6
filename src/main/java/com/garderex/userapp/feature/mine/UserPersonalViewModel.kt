/*
 * Drives another user's profile page: it loads that user's profile, social counts, anchor flag and
 * a paged, tab-filtered article list, and it handles follow, report and block actions. Every load
 * reads the target userId from the current state and records it, together with a revision number,
 * when it starts. Results that arrive after the user, tab or revision has changed are discarded.
 * The signed-in user's id is tracked separately from the session and is used to decide whether
 * following is allowed.
 */
package com.garderex.userapp.feature.mine

import com.garderex.userapp.core.mvi.MviViewModel
import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.core.util.DefaultDispatcherProvider
import com.garderex.userapp.core.util.DispatcherProvider
import com.garderex.userapp.domain.model.ReportTargetType
import com.garderex.userapp.domain.model.UserSocialCount
import com.garderex.userapp.domain.model.showUserFollowAction
import com.garderex.userapp.domain.repository.ArticleRepository
import com.garderex.userapp.domain.repository.AuthRepository
import com.garderex.userapp.domain.repository.ContentSafetyRepository
import com.garderex.userapp.domain.repository.LiveRoomRepository
import com.garderex.userapp.domain.repository.UserRepository
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.withContext

/**
 * 用户个人主页：加载资料、社交计数与动态列表，支持关注、举报、屏蔽，userId 变化时重置。
 */
class UserPersonalViewModel(
    private val userRepository: UserRepository,
    private val articleRepository: ArticleRepository,
    private val authRepository: AuthRepository,
    private val contentSafetyRepository: ContentSafetyRepository,
    dispatchers: DispatcherProvider = DefaultDispatcherProvider(),
    private val liveRoomRepository: LiveRoomRepository? = null,
) : MviViewModel<UserPersonalState, UserPersonalEvent, UserPersonalEffect>(
    initialState = UserPersonalState(),
    dispatchers = dispatchers,
) {
    /**
     * Starting an INITIAL or REFRESH load increments this revision, and article results are
     * applied only while their captured revision still matches it; APPEND requests reuse the
     * current value.
     */
    private var articleJob: Job? = null
    private var articleRevision = 0L
    /**
     * Bumped on every loadProfile call, so only the latest profile request may write profile,
     * socialCount, anchor or profileLoading.
     */
    private var profileJob: Job? = null
    private var profileRevision = 0L

    /**
     * Keeps currentUserId in sync with the session for as long as the collection runs; it becomes
     * 0 when there is no session.
     */
    init {
        launch {
            authRepository.observeSession().collect { session ->
                updateState { copy(currentUserId = session?.userId ?: 0L) }
            }
        }
    }

    override fun handleEvent(event: UserPersonalEvent) {
        when (event) {
            is UserPersonalEvent.Init -> {
                // A positive, different userId wipes all per-user data before loading. The same
                // userId triggers a reload only while no profile has arrived yet. A userId of zero
                // or below is ignored.
                if (event.userId > 0L && event.userId != currentState.userId) {
                    updateState {
                        copy(
                            userId = event.userId,
                            profile = null,
                            socialCount = UserSocialCount(),
                            articles = emptyList(),
                            page = 0,
                            hasMore = false,
                            error = null,
                            loadMoreError = null,
                            isLiveAnchor = false,
                        )
                    }
                    loadAll(ArticleLoadMode.INITIAL)
                } else if (currentState.profile == null && event.userId > 0L) {
                    // Covers repeated Init calls for a user whose profile failed or is still
                    // pending; the existing articles are kept and reloaded in INITIAL mode.
                    updateState { copy(userId = event.userId) }
                    loadAll(ArticleLoadMode.INITIAL)
                }
            }

            UserPersonalEvent.Retry -> loadAll(ArticleLoadMode.INITIAL)
            UserPersonalEvent.Refresh -> loadAll(ArticleLoadMode.REFRESH)
            // Paging touches only the article list; the profile is not reloaded.
            UserPersonalEvent.LoadMore -> loadArticles(ArticleLoadMode.APPEND)
            UserPersonalEvent.ToggleFollow -> toggleFollow()
            UserPersonalEvent.ReportUser -> performSafetyAction(block = false)
            UserPersonalEvent.BlockUser -> performSafetyAction(block = true)
            is UserPersonalEvent.SelectTab -> {
                // Re-selecting the current tab does nothing. Switching tabs empties the list
                // first, so the following INITIAL load sets loading to true.
                if (event.tab != currentState.selectedTab) {
                    updateState {
                        copy(
                            selectedTab = event.tab,
                            articles = emptyList(),
                            page = 0,
                            hasMore = false,
                            error = null,
                            loadMoreError = null,
                        )
                    }
                    loadArticles(ArticleLoadMode.INITIAL)
                }
            }
            is UserPersonalEvent.ShowMedal -> updateState { copy(selectedMedal = event.medal, showMedalDialog = true) }
            UserPersonalEvent.DismissMedal -> updateState { copy(showMedalDialog = false, selectedMedal = null) }
        }
    }

    /**
     * Profile and articles load independently; a failure in one does not stop the other.
     */
    private fun loadAll(mode: ArticleLoadMode) {
        loadProfile()
        loadArticles(mode)
    }

    private fun loadProfile() {
        val userId = currentState.userId
        if (userId <= 0L) return
        // Cancelling the old job and bumping the revision together make sure an in-flight request
        // can never overwrite newer data.
        profileJob?.cancel()
        val revision = ++profileRevision
        updateState { copy(profileLoading = true) }
        // The profile, social count and anchor lookups run one after another in a single job, and
        // each state write first rechecks that the request is still current.
        profileJob = launch {
            when (val profileResult = withContext(dispatchers.io) { userRepository.getOtherUserProfile(userId) }) {
                is ApiResult.Success -> if (isCurrentProfileRequest(revision, userId)) {
                    updateState { copy(profile = profileResult.data) }
                }
                is ApiResult.Error -> if (isCurrentProfileRequest(revision, userId)) {
                    sendEffect(UserPersonalEffect.ShowToast(profileResult.message))
                }
                is ApiResult.NetworkError -> if (isCurrentProfileRequest(revision, userId)) {
                    sendEffect(UserPersonalEffect.ShowToast("网络异常，请稍后重试"))
                }
                else -> Unit
            }

            when (val socialResult = withContext(dispatchers.io) { articleRepository.getUserSocialCount(userId) }) {
                is ApiResult.Success -> if (isCurrentProfileRequest(revision, userId)) {
                    updateState { copy(socialCount = socialResult.data) }
                }
                else -> Unit
            }

            if (!isCurrentProfileRequest(revision, userId)) return@launch
            // Falls back to false when liveRoomRepository is null or the activity call does not
            // succeed.
            val anchor = withContext(dispatchers.io) { liveRoomRepository?.getUserActivity(userId = userId, limit = 1) }
                ?.let { result -> (result as? ApiResult.Success)?.data?.anchor == true }
                ?: false
            if (!isCurrentProfileRequest(revision, userId)) return@launch
            updateState { copy(isLiveAnchor = anchor) }

            // A superseded request leaves profileLoading alone because the newer request now owns
            // it; the early returns above skip this step as well.
            if (isCurrentProfileRequest(revision, userId)) {
                updateState { copy(profileLoading = false) }
            }
        }
    }

    private fun loadArticles(mode: ArticleLoadMode) {
        val userId = currentState.userId
        if (userId <= 0L) return
        val snapshot = currentState
        // APPEND is dropped while any load is running or when the last page reported no more
        // items, which stops duplicate page requests.
        if (mode == ArticleLoadMode.APPEND &&
            (snapshot.loading || snapshot.refreshing || snapshot.loadingMore || !snapshot.hasMore)
        ) return
        if (mode == ArticleLoadMode.REFRESH && (snapshot.loading || snapshot.refreshing)) return

        val tab = snapshot.selectedTab
        // APPEND asks for the page after the last loaded one, for example page 3 after page 2.
        // Both INITIAL and REFRESH restart at page 1.
        val requestPage = if (mode == ArticleLoadMode.APPEND) snapshot.page + 1 else 1
        // APPEND keeps the current revision, so a refresh or tab switch that starts while the
        // append is in flight makes its result stale.
        val revision = if (mode == ArticleLoadMode.APPEND) {
            articleRevision
        } else {
            articleRevision += 1
            articleRevision
        }
        if (mode != ArticleLoadMode.APPEND) {
            articleJob?.cancel()
        }

        // The full-screen loading flag is set only for an INITIAL load of an empty list. An
        // INITIAL retry over existing items leaves loading false.
        updateState {
            copy(
                loading = mode == ArticleLoadMode.INITIAL && articles.isEmpty(),
                refreshing = mode == ArticleLoadMode.REFRESH,
                loadingMore = mode == ArticleLoadMode.APPEND,
                error = if (mode == ArticleLoadMode.APPEND) error else null,
                loadMoreError = null,
            )
        }

        articleJob = launch {
            when (val result = withContext(dispatchers.io) {
                articleRepository.getUserArticles(
                    page = requestPage,
                    limit = PAGE_SIZE,
                    type = tab.type,
                    userId = userId,
                )
            }) {
                is ApiResult.Success -> {
                    if (!isCurrentArticleRequest(revision, userId, tab)) return@launch
                    val rawArticles = result.data.first
                    val total = result.data.second ?: 0
                    // Items with status 0 are hidden after fetching, so a page can show fewer than
                    // PAGE_SIZE items even when more pages remain.
                    val wireArticles = rawArticles.filterNot { it.status == 0 }
                    // distinctBy keeps the first occurrence, so an item repeated on a later page
                    // stays at its earlier position.
                    val merged = if (mode == ArticleLoadMode.APPEND) {
                        currentState.articles + wireArticles
                    } else {
                        wireArticles
                    }.distinctBy { it.id }

                    // 按服务器总量或原始页大小判断是否还有下一页，不受状态过滤影响。
                    val canProbeNextPage = if (total > 0) {
                        // With total 45: page 2 gives 40 < 45, so there are more items; page 3
                        // gives 60 < 45, so paging stops.
                        requestPage.toLong() * PAGE_SIZE < total
                    } else {
                        // When no total is reported, a full raw page of 20 items, counted before
                        // the status filter, is taken to mean another page may exist.
                        rawArticles.size >= PAGE_SIZE
                    }
                    val hasMoreNext = canProbeNextPage

                    updateState {
                        copy(
                            loading = false,
                            refreshing = false,
                            loadingMore = false,
                            articles = merged,
                            page = requestPage,
                            hasMore = hasMoreNext,
                            error = null,
                            loadMoreError = null,
                        )
                    }
                }
                is ApiResult.Error -> if (isCurrentArticleRequest(revision, userId, tab)) {
                    finishArticleLoad(mode, result.message)
                }
                is ApiResult.NetworkError -> if (isCurrentArticleRequest(revision, userId, tab)) {
                    finishArticleLoad(mode, "网络异常，请稍后重试")
                }
                else -> if (isCurrentArticleRequest(revision, userId, tab)) {
                    finishArticleLoad(mode, "加载失败，请稍后重试")
                }
            }
        }
    }

    /**
     * A REFRESH failure keeps the list and only shows a toast. An INITIAL failure sets the
     * blocking error only when the list is empty. An APPEND failure sets loadMoreError without a
     * toast.
     */
    private fun finishArticleLoad(
        mode: ArticleLoadMode,
        message: String,
    ) {
        updateState {
            copy(
                loading = false,
                refreshing = false,
                loadingMore = false,
                error = if (mode == ArticleLoadMode.INITIAL && articles.isEmpty()) message else null,
                loadMoreError = if (mode == ArticleLoadMode.APPEND) message else null,
            )
        }
        if (mode != ArticleLoadMode.APPEND) {
            sendEffect(UserPersonalEffect.ShowToast(message))
        }
    }
    /**
     * The profile check compares both the revision and the userId, so a result for a previous user
     * is dropped even if the revision happens to match.
     */
    private fun isCurrentProfileRequest(
        revision: Long,
        userId: Long,
    ) = revision == profileRevision && userId == currentState.userId

    /**
     * The tab is part of the check, so a page fetched for a previous tab never lands in the new
     * tab's list.
     */
    private fun isCurrentArticleRequest(
        revision: Long,
        userId: Long,
        tab: MineNoteTab,
    ) = revision == articleRevision &&
        userId == currentState.userId &&
        tab == currentState.selectedTab

    /**
     * Flips followMark in the state right away and restores the captured previous value if the
     * toggle call returns anything other than Success.
     */
    private fun toggleFollow() {
        val userId = currentState.userId
        // Returns without any change when showUserFollowAction rejects the pair of current and
        // target user ids.
        if (!showUserFollowAction(currentState.currentUserId, userId)) return
        val previous = currentState.socialCount.followMark
        val next = !previous
        updateState { copy(socialCount = socialCount.copy(followMark = next)) }
        launch {
            if (articleRepository.toggle(type = 2, followedId = userId) !is ApiResult.Success) {
                updateState { copy(socialCount = socialCount.copy(followMark = previous)) }
            }
        }
    }

    /**
     * The session is read once when the action runs. Block first calls blockUser and then files a
     * report; a successful block followed by a failed report still ends with the failure toast.
     */
    private fun performSafetyAction(block: Boolean) {
        val targetUserId = currentState.userId
        if (targetUserId <= 0L) return
        launch {
            val reporterId = authRepository.observeSession().firstOrNull()?.userId ?: 0L
            if (reporterId <= 0L) {
                sendEffect(UserPersonalEffect.ShowToast("请先登录后操作"))
                return@launch
            }
            if (reporterId == targetUserId) {
                sendEffect(UserPersonalEffect.ShowToast(if (block) "不能屏蔽自己" else "不能举报自己"))
                return@launch
            }
            val profile = currentState.profile
            val targetName = profile?.nickname.orEmpty()
            // When the signature is null or blank, the nickname is used as the cover. With no
            // profile loaded, both the name and the cover are empty.
            val targetCover = profile?.signature?.takeIf(String::isNotBlank) ?: targetName
            if (block) {
                val blocked = contentSafetyRepository.blockUser(
                    accountUserId = reporterId,
                    targetUserId = targetUserId,
                    nickname = targetName,
                )
                // A failed block stops the action before any report is sent.
                if (!blocked) {
                    sendEffect(UserPersonalEffect.ShowToast("无法屏蔽该用户"))
                    return@launch
                }
            }
            val reported = contentSafetyRepository.report(
                accountUserId = reporterId,
                targetType = ReportTargetType.USER,
                targetId = targetUserId.toString(),
                targetUserId = targetUserId,
                nickname = targetName,
                content = targetCover,
                reason = if (block) "屏蔽用户" else "不良内容",
            )
            if (reported) {
                sendEffect(if (block) UserPersonalEffect.UserBlocked else UserPersonalEffect.ReportSubmitted)
            } else {
                sendEffect(UserPersonalEffect.ShowToast(if (block) "屏蔽失败，请稍后重试" else "举报失败，请稍后重试"))
            }
        }
    }

    private companion object {
        /**
         * Used both as the request size and as the threshold for deciding whether more pages
         * exist.
         */
        const val PAGE_SIZE = 20
    }

    /**
     * INITIAL means a first load or retry, REFRESH means pull-to-refresh, and APPEND means the
     * next page; the mode decides the guards, the flags, merging and error placement.
     */
    private enum class ArticleLoadMode { INITIAL, REFRESH, APPEND }
}
