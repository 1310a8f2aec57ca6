/*
 * Drives an article feed screen with two tabs, FOLLOW and DISCOVER, each holding its own paged
 * list, busy flags and errors inside ArticleFeedState. Events enter through handleEvent, whose
 * handlers check the tab's flags and then call fetch. fetch marks the feed busy, stamps the
 * request with a per-tab id and the current account revision, and runs the repository call on the
 * io dispatcher. Results reach state through updateFeed only while their id is still the tab's
 * latest. Account switches bump both counters so older work is dropped, and blocked authors are
 * filtered out of every list.
 */
package com.garderex.userapp.feature.article

import com.garderex.userapp.core.mvi.MviViewModel
import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.core.util.DefaultDispatcherProvider
import com.garderex.userapp.core.util.DispatcherProvider
import com.garderex.userapp.domain.model.Article
import com.garderex.userapp.domain.model.ReportTargetType
import com.garderex.userapp.domain.model.canReportOrBlockUser
import com.garderex.userapp.domain.repository.ArticleRepository
import com.garderex.userapp.domain.repository.AuthRepository
import com.garderex.userapp.domain.repository.ContentSafetyRepository
import kotlinx.coroutines.flow.firstOrNull

class ArticleFeedViewModel(
    private val repository: ArticleRepository,
    dispatchers: DispatcherProvider = DefaultDispatcherProvider(),
    private val authRepository: AuthRepository? = null,
    private val contentSafetyRepository: ContentSafetyRepository? = null,
) : MviViewModel<ArticleFeedState, ArticleFeedEvent, ArticleFeedEffect>(
    initialState = ArticleFeedState(),
    dispatchers = dispatchers,
) {

    // Latest request id per tab; responses from older requests are dropped.
    private val tabRequestIds = mutableMapOf<ArticleTab, Long>()

    // Bumped on every account switch so in-flight work for the previous account is ignored.
    @Volatile
    private var accountRevision = 0L
    /**
     * Last visibility the screen reported; a repeat of the same value is ignored so reloads fire
     * only on a real change.
     */
    private var screenVisible = false

    /**
     * Routes each event to exactly one private handler; all results surface through state updates,
     * effects or fetch.
     */
    override fun handleEvent(event: ArticleFeedEvent) {
        when (event) {
            ArticleFeedEvent.Load -> onLoad()
            is ArticleFeedEvent.AccountChanged -> onAccountChanged(event.userId)
            is ArticleFeedEvent.VisibilityChanged -> onVisibilityChanged(event.visible)
            is ArticleFeedEvent.Refresh -> onRefresh(event.tab)
            is ArticleFeedEvent.LoadMore -> onLoadMore(event.tab)
            is ArticleFeedEvent.SelectTab -> onSelectTab(event.tab)
            is ArticleFeedEvent.SelectDiscoverSection -> onSelectDiscoverSection(event.section)
            is ArticleFeedEvent.SelectDiscoverSort -> onSelectDiscoverSort(event.sort)
            is ArticleFeedEvent.ReportArticle -> reportArticle(event.article)
            is ArticleFeedEvent.BlockAuthor -> blockAuthor(event.article)
            is ArticleFeedEvent.ToggleLike -> toggleLike(event.articleId)
        }
    }

    /**
     * A null id is ignored and negative ids are clamped to 0, which counts as signed out and
     * forces the DISCOVER tab. The same user arriving again with the visible tab already loaded
     * changes nothing, so repeated session reports don't wipe the feed.
     */
    private fun onAccountChanged(userId: Long?) {
        val normalized = userId?.coerceAtLeast(0L) ?: return
        val first = currentState
        if (
            first.currentUserId == normalized &&
            first.feed(first.tab).loaded
        ) return
        // Bumping the revision and every known tab's request id makes work still in flight for the
        // old account fail its checks; a FOLLOW request stamped 3 finds the map at 4 and is
        // discarded.
        synchronized(tabRequestIds) {
            accountRevision += 1
            tabRequestIds.keys.toList().forEach { tab ->
                tabRequestIds[tab] = (tabRequestIds[tab] ?: 0L) + 1L
            }
        }
        val preferredTab = if (normalized == 0L) ArticleTab.DISCOVER else first.tab
        // Blocked ids for the new user are read before the reset, so the first fetch already
        // filters them.
        val blocked = contentSafetyRepository?.blockedUserIds(normalized) ?: emptySet()
        updateState {
            copy(
                tab = preferredTab,
                discoverSection = ArticleDiscoverSection.RECOMMEND,
                discoverSort = ArticleDiscoverSort.RECOMMEND,
                followFeed = ArticleTabFeedState(),
                discoverFeed = ArticleTabFeedState(),
                currentUserId = normalized,
                blockedUserIds = blocked,
                pendingLikeIds = emptySet(),
            )
        }
        fetch(preferredTab, page = 1, loadType = LoadType.INITIAL)
    }

    /**
     * Loads page 1 only for a feed that never loaded and has no request running, so repeated calls
     * are harmless once data exists.
     */
    private fun onLoad() {
        val tab = currentState.tab
        val feed = currentState.feed(tab)
        if (!feed.loaded && !feed.loading && !feed.isRefreshing && !feed.isLoadingMore) {
            fetch(tab, page = 1, loadType = LoadType.INITIAL)
        }
    }

    private fun onVisibilityChanged(visible: Boolean) {
        if (screenVisible == visible) return
        screenVisible = visible
        // Becoming visible loads the feed unless DISCOVER is showing the LIVE section, which this
        // class never fetches.
        if (
            visible &&
            !(currentState.tab == ArticleTab.DISCOVER && currentState.discoverSection == ArticleDiscoverSection.LIVE)
        ) {
            onLoad()
        }
    }

    /**
     * Skipped while any load for the tab runs; the current articles stay on screen because fetch
     * keeps them until the response arrives.
     */
    private fun onRefresh(tab: ArticleTab) {
        val feed = currentState.feed(tab)
        if (!feed.loading && !feed.isRefreshing && !feed.isLoadingMore) {
            fetch(tab, page = 1, loadType = LoadType.REFRESH)
        }
    }

    /**
     * Needs a non-empty list and hasMore; after page 2 returned 20 items, page 3 is requested.
     */
    private fun onLoadMore(tab: ArticleTab) {
        val feed = currentState.feed(tab)
        if (
            !feed.loading &&
            !feed.isRefreshing &&
            !feed.isLoadingMore &&
            feed.hasMore &&
            feed.articles.isNotEmpty()
        ) {
            fetch(tab, page = feed.page + 1, loadType = LoadType.LOAD_MORE)
        }
    }

    private fun onSelectTab(tab: ArticleTab) {
        if (tab == currentState.tab) return
        updateState { copy(tab = tab) }
        val feed = currentState.feed(tab)
        if (!feed.loading && !feed.isRefreshing && !feed.isLoadingMore) {
            // A feed that already loaded is refreshed rather than shown with a full loader; a feed
            // with a load in progress is left alone.
            val loadType = if (feed.loaded) LoadType.REFRESH else LoadType.INITIAL
            fetch(tab, page = 1, loadType = loadType)
        }
    }

    /**
     * RECOMMEND maps to the RECOMMEND section and every other sort to HOT; the section handler
     * then decides whether to fetch.
     */
    private fun onSelectDiscoverSort(sort: ArticleDiscoverSort) {
        onSelectDiscoverSection(
            if (sort == ArticleDiscoverSort.RECOMMEND) {
                ArticleDiscoverSection.RECOMMEND
            } else {
                ArticleDiscoverSection.HOT
            },
        )
    }

    private fun onSelectDiscoverSection(section: ArticleDiscoverSection) {
        if (section == currentState.discoverSection) return
        // LIVE only changes the section, keeping the previous sort and starting no fetch.
        if (section == ArticleDiscoverSection.LIVE) {
            updateState { copy(discoverSection = section) }
            return
        }
        val sort = if (section == ArticleDiscoverSection.RECOMMEND) {
            ArticleDiscoverSort.RECOMMEND
        } else {
            ArticleDiscoverSort.HOT
        }
        // Computed before updateState so it compares against the old sort; afterwards the two
        // would always match.
        val changed = sort != currentState.discoverSort
        updateState { copy(discoverSection = section, discoverSort = sort) }
        // Fetches when the sort changed or the discover feed never loaded, so switching between
        // sections with the same sort reuses the list.
        if (changed || !currentState.discoverFeed.loaded) {
            fetch(ArticleTab.DISCOVER, page = 1, loadType = LoadType.REFRESH)
        }
    }

    private fun fetch(
        tab: ArticleTab,
        page: Int,
        loadType: LoadType,
    ) {
        // FOLLOW is sent as tab type 1 and DISCOVER as 0; only DISCOVER passes a sort, read from
        // state at call time.
        val tabRange = if (tab == ArticleTab.FOLLOW) 1 else 0
        val sortType = if (tab == ArticleTab.DISCOVER) currentState.discoverSort.apiValue else null

        // Both stamps are taken before launching so the coroutine can tell whether an account
        // switch or a newer request for this tab happened meanwhile.
        val requestAccountRevision = accountRevision
        val requestId = synchronized(tabRequestIds) {
            ((tabRequestIds[tab] ?: 0L) + 1L).also { tabRequestIds[tab] = it }
        }

        // Exactly one busy flag matching loadType is set and the current articles are kept, so
        // refresh and load-more don't blank the list; the last attempt's errors are cleared.
        updateFeed(tab) {
            copy(
                articles = articles,
                loading = loadType == LoadType.INITIAL,
                isRefreshing = loadType == LoadType.REFRESH,
                isLoadingMore = loadType == LoadType.LOAD_MORE,
                error = null,
                loadMoreError = null,
            )
        }

        launch(dispatchers.io) {
            // The session's user id wins over the state's; if the account changed during that
            // lookup the request is abandoned before the network call.
            val userId = authRepository?.observeSession()?.firstOrNull()?.userId ?: currentState.currentUserId
            if (requestAccountRevision != accountRevision) return@launch
            val blockedIds = contentSafetyRepository?.blockedUserIds(userId) ?: emptySet()
            // Written before the response arrives, so every fetch also refreshes the block list.
            synchronized(tabRequestIds) {
                if (requestAccountRevision != accountRevision) return@launch
                updateState { copy(currentUserId = userId, blockedUserIds = blockedIds) }
            }
            when (val result = repository.getArticles(page = page, limit = PAGE_SIZE, range = tabRange, sortType = sortType)) {
                is ApiResult.Success -> synchronized(tabRequestIds) {
                    // A superseded request is dropped here; the newer request owns the busy flags.
                    if (!isCurrentRequest(requestId, tab)) return@launch
                    updateFeed(tab) {
                        // Page 1 replaces the list; later pages append, drop duplicate ids keeping
                        // the first copy, then remove blocked authors. hasMore uses the raw
                        // response size, so a full page of 20 still counts as more even if some
                        // were filtered.
                        val merged = if (page == 1) {
                            result.data.filterNot { it.userId in blockedIds }
                        } else {
                            (articles + result.data).distinctBy { it.id }.filterNot { it.userId in blockedIds }
                        }
                        copy(
                            articles = merged,
                            loading = false,
                            isRefreshing = false,
                            isLoadingMore = false,
                            page = page,
                            hasMore = result.data.size >= PAGE_SIZE,
                            error = null,
                            loadMoreError = null,
                            loaded = true,
                        )
                    }
                }

                is ApiResult.Error -> finishWithError(requestId, tab, loadType, result.message)
                is ApiResult.NetworkError -> finishWithError(requestId, tab, loadType, "网络异常，请稍后重试")
                else -> finishWithError(requestId, tab, loadType, "加载失败，请稍后重试")
            }
        }
    }

    /**
     * Stale requests are ignored. error is set only when the list is empty so existing content
     * stays visible, and loadMoreError only for LOAD_MORE failures; every current failure also
     * sends a toast with the same message.
     */
    private fun finishWithError(
        requestId: Long,
        tab: ArticleTab,
        loadType: LoadType,
        message: String,
    ) {
        synchronized(tabRequestIds) {
            if (!isCurrentRequest(requestId, tab)) return
            updateFeed(tab) {
                copy(
                    loading = false,
                    isRefreshing = false,
                    isLoadingMore = false,
                    error = if (articles.isEmpty()) message else null,
                    loadMoreError = if (loadType == LoadType.LOAD_MORE) message else null,
                )
            }
        }
        sendEffect(ArticleFeedEffect.ShowToast(message))
    }

    /**
     * fetch records the id before launching, so a request it started always has an entry to
     * compare against.
     */
    private fun isCurrentRequest(requestId: Long, tab: ArticleTab): Boolean =
        tabRequestIds[tab] == requestId

    /**
     * Applies transform to the tab's own feed in a single state update, leaving the other tab
     * untouched.
     */
    private fun updateFeed(
        tab: ArticleTab,
        transform: ArticleTabFeedState.() -> ArticleTabFeedState,
    ) {
        updateState {
            when (tab) {
                ArticleTab.FOLLOW -> copy(followFeed = followFeed.transform())
                ArticleTab.DISCOVER -> copy(discoverFeed = discoverFeed.transform())
            }
        }
    }

    /**
     * INITIAL drives loading, REFRESH drives isRefreshing and LOAD_MORE drives isLoadingMore.
     */
    private enum class LoadType { INITIAL, REFRESH, LOAD_MORE }

    private fun toggleLike(articleId: Long) {
        // A user id of 0 or below counts as signed out and only gets a toast.
        if (currentState.currentUserId <= 0L) {
            sendEffect(ArticleFeedEffect.ShowToast("请先登录"))
            return
        }
        // pendingLikeIds ignores further taps on the same article until the first call finishes.
        if (articleId in currentState.pendingLikeIds) return
        val current = currentState.articles.firstOrNull { it.id == articleId } ?: return
        val revision = accountRevision
        updateState { copy(pendingLikeIds = pendingLikeIds + articleId) }
        launch {
            try {
                val result = repository.toggle(type = 0, bookId = articleId)
                // Results arriving after an account switch are ignored, as is the pending-id
                // cleanup below, because onAccountChanged already cleared pendingLikeIds.
                if (revision != accountRevision) return@launch
                if (result is ApiResult.Success) {
                    // New values come from the snapshot read before the call: liked flips and the
                    // count moves by one, never below 0, so liked with 5 becomes unliked with 4.
                    val newLiked = !current.liked
                    val newCount = (current.likeCount + if (newLiked) 1 else -1).coerceAtLeast(0L)
                    // The article is patched in both feeds since it may appear in each.
                    updateState {
                        copy(
                            followFeed = followFeed.copy(
                                articles = followFeed.articles.updateLike(articleId, newCount, newLiked),
                            ),
                            discoverFeed = discoverFeed.copy(
                                articles = discoverFeed.articles.updateLike(articleId, newCount, newLiked),
                            ),
                        )
                    }
                } else {
                    sendEffect(ArticleFeedEffect.ShowToast("操作失败，请稍后重试"))
                }
            } finally {
                // Runs on failure too, so for the same account the pending id is released however
                // the call ends.
                if (revision == accountRevision) {
                    updateState { copy(pendingLikeIds = pendingLikeIds - articleId) }
                }
            }
        }
    }

    private fun List<Article>.updateLike(articleId: Long, likeCount: Long, liked: Boolean): List<Article> =
        map { article -> if (article.id == articleId) article.copy(likeCount = likeCount, liked = liked) else article }

    /**
     * canReportOrBlockUser gates both reporting and blocking; without a content-safety repository
     * nothing happens and no toast is shown.
     */
    private fun reportArticle(article: Article) {
        val reporterId = currentState.currentUserId
        if (!canReportOrBlockUser(reporterId, article.userId)) return
        val repository = contentSafetyRepository ?: return
        repository.report(
            accountUserId = reporterId,
            targetType = ReportTargetType.ARTICLE,
            targetId = article.id.toString(),
            targetUserId = article.userId,
            nickname = article.authorName,
            content = article.title,
            reason = "不良内容",
        )
        sendEffect(ArticleFeedEffect.ShowToast("举报已记录"))
    }

    /**
     * A failed block shows a toast and files no report. On success the block is also reported,
     * then the full blocked set is reread and applied to both feeds at once, so every article by
     * any blocked author disappears.
     */
    private fun blockAuthor(article: Article) {
        val reporterId = currentState.currentUserId
        if (!canReportOrBlockUser(reporterId, article.userId)) return
        val repository = contentSafetyRepository ?: return
        if (!repository.blockUser(reporterId, article.userId, article.authorName)) {
            sendEffect(ArticleFeedEffect.ShowToast("无法屏蔽该用户"))
            return
        }
        repository.report(
            accountUserId = reporterId,
            targetType = ReportTargetType.ARTICLE,
            targetId = article.id.toString(),
            targetUserId = article.userId,
            nickname = article.authorName,
            content = article.title,
            reason = "屏蔽用户",
        )
        val blocked = repository.blockedUserIds(reporterId)
        updateState {
            copy(
                blockedUserIds = blocked,
                followFeed = followFeed.copy(articles = followFeed.articles.filterNot { it.userId in blocked }),
                discoverFeed = discoverFeed.copy(articles = discoverFeed.articles.filterNot { it.userId in blocked }),
            )
        }
        sendEffect(ArticleFeedEffect.ShowToast("已屏蔽该用户"))
    }

    private companion object {
        /**
         * Used as the request size and as the hasMore threshold, so a page shorter than 20 ends
         * paging.
         */
        const val PAGE_SIZE = 20
    }
}
