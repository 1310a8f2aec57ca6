/*
 * Runs a search screen with hot-article, user, product and group tabs as an MVI view model. Events
 * enter through handleEvent and go to per-tab loaders, which run their requests on the IO
 * dispatcher and fold their results back into ArticleSearchState with updateState; one-off UI
 * actions leave as effects. Each tab keeps its own keyword in a map keyed by tab, and article and
 * product searches remember the keyword (and category) of their last initial search, so refresh
 * and paging keep querying the same thing. Every asynchronous loader pairs a Job with a revision
 * counter, so a finished request whose captured revision is no longer current drops its result.
 * The session stream collected in init resets all user-scoped state whenever the logged-in
 * identity changes.
 */
package com.garderex.userapp.feature.article

import com.garderex.userapp.core.mvi.MviViewModel
import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.core.util.DefaultDispatcherProvider
import com.garderex.userapp.core.util.DispatcherProvider
import com.garderex.userapp.domain.model.showUserFollowAction
import com.garderex.userapp.domain.repository.ArticleRepository
import com.garderex.userapp.domain.repository.AuthRepository
import com.garderex.userapp.domain.repository.HomeRepository
import com.garderex.userapp.domain.repository.ProductRepository
import com.garderex.userapp.domain.repository.UserRepository
import com.garderex.userapp.domain.usecase.SearchProductsUseCase
import com.garderex.userapp.feature.product.ProductSearchHistoryStore
import kotlin.Pair
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext

/**
 * initialTab falls back to HOT when it is not in visibleTabs, so the first state never selects a
 * hidden tab.
 */
class ArticleSearchViewModel(
    private val articleRepository: ArticleRepository,
    private val searchProducts: SearchProductsUseCase,
    private val homeRepository: HomeRepository,
    private val productRepository: ProductRepository,
    private val searchHistoryStore: ProductSearchHistoryStore,
    private val userRepository: UserRepository,
    private val authRepository: AuthRepository,
    initialTab: ArticleSearchTab = ArticleSearchTab.HOT,
    dispatchers: DispatcherProvider = DefaultDispatcherProvider(),
) : MviViewModel<ArticleSearchState, ArticleSearchEvent, ArticleSearchEffect>(
    initialState = ArticleSearchState(
        selectedTab = initialTab.takeIf { it in ArticleSearchTab.visibleTabs } ?: ArticleSearchTab.HOT,
    ),
    dispatchers = dispatchers,
) {
    // The job of the latest user search and its revision counter. A user result is applied only
    // while its captured revision still equals userRevision; both keyword edits and session
    // changes bump it.
    private var userJob: Job? = null
    private var userRevision = 0L
    private val userLock = Any()
    // The (userId, token) of the last valid session seen, or null when logged out. toggleFollow
    // also snapshots it to drop follow results that arrive after the account changed.
    private var officialSessionKey: Pair<Long, String>? = null
    private var officialUserJob: Job? = null
    private var officialUserRevision = 0L
    // articleRevision is bumped by initial and refresh searches but not by appends, so an appended
    // page stays valid until the next initial or refresh search starts.
    private var articleJob: Job? = null
    private var articleRevision = 0L
    // The keyword of the last initial article search. Refresh and append reuse it even if the text
    // was edited since: after searching "tea" and typing "coffee", a pull-to-refresh still reloads
    // "tea".
    private var activeArticleKeyword: String? = null
    private var productJob: Job? = null
    private var productRevision = 0L
    // The product counterparts of the article fields. isCurrentProductSearch compares a finished
    // request against both the active keyword and the active category.
    private var activeProductKeyword: String? = null
    private var activeProductCategoryId: Long? = null

    // History is read synchronously and categories are always requested. Recommendations load here
    // only when the screen opens on PRODUCT, because later visits to that tab go through
    // selectTab.
    init {
        updateState {
            copy(
                productSearchHistory = searchHistoryStore.load(),
            )
        }
        loadProductCategories()
        if (currentState.selectedTab == ArticleSearchTab.PRODUCT) loadRecommendations()
        launch {
            // A session counts as logged in only with userId > 0 and a non-blank token; anything
            // else is treated as logged out.
            authRepository.observeSession().collect { session ->
                val validSession = session?.takeIf { it.userId > 0 && it.token.isNotBlank() }
                val identity = validSession?.let { it.userId to it.token }
                // Re-emissions of the same identity return here, so a repeated session value does
                // not wipe current results.
                if (identity == officialSessionKey) return@collect
                officialSessionKey = identity
                // Both revisions are bumped before the jobs are cancelled, so a request that
                // completes before cancellation takes hold still fails its revision check and is
                // discarded.
                officialUserRevision++
                officialUserJob?.cancel()
                synchronized(userLock) {
                    userRevision++
                    userJob?.cancel()
                    // The follow flags, user lists and official profile belonged to the previous
                    // identity, so all of them are cleared together.
                    updateState {
                        copy(
                            isAuthenticated = identity != null,
                            currentUserId = identity?.first ?: 0L,
                            officialUser = null,
                            officialUserError = null,
                            officialUserLoading = false,
                            users = emptyList(),
                            userHasMore = false,
                            userLoading = false,
                            userSearched = false,
                            userError = null,
                            followingUserIds = emptySet(),
                        )
                    }
                }
                // The official account is reloaded at once only when the user tab is showing;
                // otherwise selectTab loads it when that tab is opened.
                if (currentState.selectedTab == ArticleSearchTab.USER) loadOfficialUser()
            }
        }
    }

    // Routes each event to its handler. Click events only translate ids into navigation effects,
    // and the retry events call the same loaders that were used first.
    override fun handleEvent(event: ArticleSearchEvent) {
        when (event) {
            is ArticleSearchEvent.KeywordChanged -> updateKeyword(event.value)
            is ArticleSearchEvent.SelectTab -> selectTab(event.tab)
            is ArticleSearchEvent.SelectProductKeyword -> {
                // A chosen product keyword, such as a history entry, is truncated to
                // MAX_QUERY_LENGTH and written straight into the PRODUCT slot whatever tab is
                // selected. The page-1 search that follows also records it in history.
                updateState {
                    copy(
                        keywords = keywords + (ArticleSearchTab.PRODUCT to event.keyword.take(MAX_QUERY_LENGTH)),
                    )
                }
                searchProducts(page = 1, mode = SearchLoadMode.INITIAL)
            }
            is ArticleSearchEvent.SelectProductCategory -> {
                // A null categoryId means no category filter. A non-null id is accepted only if it
                // is in the loaded categories, so a pick made before categories arrive, or with an
                // unknown id, is ignored.
                val categoryId = event.categoryId
                val categories = currentState.productCategories
                if (categoryId != null && categories.isEmpty()) return
                if (categoryId != null && categories.none { it.id == categoryId }) return
                // The old list is cleared before searching, so the UI shows a first load instead
                // of results from the previous category.
                updateState {
                    copy(
                        selectedProductCategoryId = categoryId,
                        products = emptyList(),
                        productPage = 1,
                        productHasMore = true,
                        productSearched = false,
                    )
                }
                searchProducts(page = 1, mode = SearchLoadMode.INITIAL)
            }
            is ArticleSearchEvent.ToggleFollow -> toggleFollow(event.userId)
            is ArticleSearchEvent.ArticleClicked -> sendEffect(ArticleSearchEffect.OpenArticle(event.articleId))
            is ArticleSearchEvent.ProductClicked -> sendEffect(ArticleSearchEffect.OpenProduct(event.productId))
            is ArticleSearchEvent.UserClicked -> sendEffect(ArticleSearchEffect.OpenUser(event.userId))
            is ArticleSearchEvent.GroupClicked -> currentState.groups.firstOrNull { it.id == event.groupId }?.let { group ->
                sendEffect(
                    if (group.isInGroup) {
                        ArticleSearchEffect.OpenGroupChat(group)
                    } else {
                        ArticleSearchEffect.OpenJoinGroup(group.id)
                    },
                )
            }
            ArticleSearchEvent.ClearKeyword -> updateKeyword("")
            ArticleSearchEvent.Search -> submitSearch()
            ArticleSearchEvent.Refresh -> refresh()
            ArticleSearchEvent.LoadMore -> loadMore()
            ArticleSearchEvent.RetryRecommendations -> loadRecommendations()
            ArticleSearchEvent.RetryProductCategories -> loadProductCategories()
            ArticleSearchEvent.RetryOfficialUser -> loadOfficialUser()
            // Clears the persisted store first, then mirrors the empty list into state.
            ArticleSearchEvent.ClearProductHistory -> {
                searchHistoryStore.clear()
                updateState { copy(productSearchHistory = emptyList()) }
            }
        }
    }

    // tabChanged is taken before the state update, so selecting the tab that is already shown does
    // not refresh results that were already searched.
    private fun selectTab(tab: ArticleSearchTab) {
        if (tab !in ArticleSearchTab.visibleTabs) return
        val tabChanged = tab != currentState.selectedTab
        updateState { copy(selectedTab = tab) }
        if (tab == ArticleSearchTab.PRODUCT) {
            // History is reloaded from the store each time the product tab is shown, so entries
            // added through the same store elsewhere appear.
            updateState { copy(productSearchHistory = searchHistoryStore.load()) }
        }
        // Recommendations load once. After a failure they are not retried here, because
        // recommendationsError stays set until RetryRecommendations runs.
        if (
            tab == ArticleSearchTab.PRODUCT &&
            !currentState.recommendationsLoaded &&
            currentState.recommendationsError == null
        ) {
            loadRecommendations()
        }
        when (tab) {
            // With a load in flight nothing happens. A tab never searched gets an initial search,
            // which returns early if the keyword is blank. Returning from another tab refreshes
            // with the active keyword.
            ArticleSearchTab.HOT -> when {
                currentState.articleLoading || currentState.articleRefreshing || currentState.articleLoadingMore -> Unit
                !currentState.articleSearched -> searchArticles(page = 1, mode = SearchLoadMode.INITIAL)
                tabChanged -> searchArticles(page = 1, mode = SearchLoadMode.REFRESH)
            }

            // The profile loads only while neither a result nor an error is stored. After a
            // failure, only RetryOfficialUser tries again.
            ArticleSearchTab.USER -> if (
                currentState.officialUser == null && currentState.officialUserError == null
            ) loadOfficialUser()

            ArticleSearchTab.PRODUCT -> when {
                currentState.productLoading || currentState.productRefreshing || currentState.productLoadingMore -> Unit
                // A blank keyword with no category leaves nothing to query, so the product tab
                // stays idle.
                currentState.keyword.isBlank() && currentState.selectedProductCategoryId == null -> Unit
                !currentState.productSearched -> searchProducts(page = 1, mode = SearchLoadMode.INITIAL)
                tabChanged -> searchProducts(page = 1, mode = SearchLoadMode.REFRESH)
            }

            ArticleSearchTab.GROUP -> Unit
        }
    }

    // Keywords are cut to MAX_QUERY_LENGTH characters. On the user tab any edit drops the current
    // results and cancels the running search, since they belong to the old text.
    private fun updateKeyword(value: String) {
        val keyword = value.take(MAX_QUERY_LENGTH)
        if (currentState.selectedTab == ArticleSearchTab.USER) {
            synchronized(userLock) {
                userJob?.cancel()
                userRevision++
                updateState { copy(users = emptyList(), userLoading = false, userError = null, userSearched = false, userHasMore = false) }
            }
        }
        // Clearing the product keyword cancels the running product search, forgets the active
        // keyword and resets the list. If a category is still selected, that category is browsed
        // with no keyword, which searchProducts sends through getProducts.
        if (currentState.selectedTab == ArticleSearchTab.PRODUCT && keyword.isBlank()) {
            productJob?.cancel()
            productRevision++
            activeProductKeyword = null
            updateState {
                copy(
                    keywords = keywords + (selectedTab to keyword),
                    products = emptyList(),
                    productPage = 1,
                    productHasMore = true,
                    productLoading = false,
                    productRefreshing = false,
                    productLoadingMore = false,
                    productError = null,
                    productLoadMoreError = null,
                    productSearched = false,
                )
            }
            if (currentState.selectedProductCategoryId != null) {
                searchProducts(page = 1, mode = SearchLoadMode.INITIAL)
            }
            return
        }
        // In every other case the keyword is only stored; the search itself waits for the Search
        // event.
        updateState { copy(keywords = keywords + (selectedTab to keyword)) }
    }

    // Does nothing on a blank keyword or while a user search is loading, so a LoadMore during a
    // search is dropped. With append the next userPage is requested and merged into the list
    // without duplicate ids; otherwise page 1 replaces it.
    private fun searchUsers(append: Boolean) {
        val keyword = currentState.keywords[ArticleSearchTab.USER].orEmpty().trim()
        if (keyword.isEmpty()) return
        if (currentState.userLoading) return
        val revision = synchronized(userLock) { ++userRevision }
        val nextPage = if (append) currentState.userPage + 1 else 1
        updateState { copy(userLoading = true, userError = null) }
        userJob = launch(dispatchers.io) {
            // User searches always request pages of 20.
            val result = articleRepository.searchUsers(keyword, nextPage, 20)
            synchronized(userLock) {
                if (revision != userRevision) return@launch
                when (result) {
                    is ApiResult.Success -> {
                        updateState {
                            // Only id, nickname, avatar and the followed flag come from the response;
                            // the other positional fields get fixed empty values.
                            val results = result.data.list.map {
                                ArticleSearchUser(
                                    it.id,
                                    it.nickname,
                                    null,
                                    "",
                                    "",
                                    avatarUrl = it.avatar,
                                    followed = it.followed,
                                )
                            }
                            val mergedUsers = if (append) {
                                (users + results).distinctBy { user -> user.id }
                            } else {
                                results
                            }
                            // With total 45 and pages of 20, page 2 gives 40 < 45, so hasMore stays
                            // true; page 3 adds 5 to reach 45 and hasMore becomes false. An empty page
                            // ends paging whatever the total says.
                            val hasMore = results.isNotEmpty() && mergedUsers.size < result.data.total
                            copy(
                                users = mergedUsers,
                                userPage = nextPage,
                                userHasMore = hasMore,
                                userLoading = false,
                                userSearched = true,
                            )
                        }
                    }
                    else -> {
                        // Any result other than an Error, which has its own message, gets the fixed
                        // network fallback text.
                        val message = (result as? ApiResult.Error)?.message ?: "网络异常，请稍后重试"
                        updateState { copy(userLoading = false, userError = message, userSearched = true) }
                    }
                }
            }
        }
    }

    // Returns if showUserFollowAction rejects this current-user and target pair, or if a toggle
    // for this id is still in flight. followingUserIds works as a per-user lock against double
    // taps.
    private fun toggleFollow(id: Long) {
        if (!showUserFollowAction(currentState.currentUserId, id) || id in currentState.followingUserIds) return
        if (!currentState.isAuthenticated) {
            sendEffect(ArticleSearchEffect.ShowToast("请先登录"))
            return
        }
        // Only users in the current results can be toggled. followed is read before the request,
        // so a success flips that snapshot.
        val user = currentState.users.find { it.id == id } ?: return
        val followed = user.followed
        // If the session identity changes while the request runs, the result is dropped, because
        // the session collector has already reset the user list.
        val sessionKey = officialSessionKey
        updateState {
            copy(
                followingUserIds = followingUserIds + id,
            )
        }
        launch(dispatchers.io) {
            val result = articleRepository.toggle(2, followedId = id)
            synchronized(userLock) {
                if (sessionKey != officialSessionKey) return@launch
                updateState {
                    copy(
                        users = if (result is ApiResult.Success) {
                            users.map { if (it.id == id) it.copy(followed = !followed) else it }
                        } else {
                            users
                        },
                        followingUserIds = followingUserIds - id,
                    )
                }
            }
            if (result !is ApiResult.Success) {
                sendEffect(ArticleSearchEffect.ShowToast((result as? ApiResult.Error)?.message ?: "操作失败，请稍后重试"))
            }
        }
    }

    private fun loadOfficialUser() {
        // Requires a logged-in session, no load in flight and no stored profile, so repeated tab
        // switches do not refetch it.
        if (!currentState.isAuthenticated || currentState.officialUserLoading || currentState.officialUser != null) return
        officialUserRevision++
        val revision = officialUserRevision
        updateState { copy(officialUserLoading = true, officialUserError = null) }
        officialUserJob = launch(dispatchers.io) {
            // Profile id of the official account.
            val result = userRepository.getOtherUserProfile(21212L)
            // A session change bumps officialUserRevision, so a profile fetched for the previous
            // account is discarded.
            synchronized(userLock) {
                if (revision != officialUserRevision) return@launch
                when (result) {
                    is ApiResult.Success -> {
                        updateState {
                            copy(
                                officialUser = result.data,
                                officialUserLoading = false,
                            )
                        }
                    }
                    else -> {
                        val message = (result as? ApiResult.Error)?.message ?: "网络异常，请稍后重试"
                        updateState { copy(officialUserLoading = false, officialUserError = message) }
                    }
                }
            }
        }
    }

    // Fetches the first page of 8 products with no category and keeps the first 4. Duplicate calls
    // are held off only by the loading flag, and the result applies even if the tab has changed.
    private fun loadRecommendations() {
        if (currentState.recommendationsLoading) return
        updateState { copy(recommendationsLoading = true, recommendationsError = null) }
        launch(dispatchers.io) {
            when (val result = productRepository.getProducts(categoryId = null, page = 1, pageSize = 8)) {
                is ApiResult.Success -> updateState {
                    copy(
                        recommendedProducts = result.data.items.take(4),
                        recommendationsLoading = false,
                        recommendationsLoaded = true,
                    )
                }
                else -> {
                    val message = (result as? ApiResult.Error)?.message ?: "网络异常，请稍后重试"
                    updateState { copy(recommendationsLoading = false, recommendationsError = message) }
                }
            }
        }
    }

    private fun submitSearch() {
        // Whitespace-only input shows a toast and starts nothing; the group tab has no search
        // behind it.
        if (currentState.keyword.trim().isEmpty()) {
            sendEffect(ArticleSearchEffect.ShowToast("请输入搜索内容"))
            return
        }
        when (currentState.selectedTab) {
            ArticleSearchTab.HOT -> searchArticles(page = 1, mode = SearchLoadMode.INITIAL)
            ArticleSearchTab.USER -> searchUsers(append = false)
            ArticleSearchTab.PRODUCT -> searchProducts(page = 1, mode = SearchLoadMode.INITIAL)
            ArticleSearchTab.GROUP -> Unit
        }
    }

    private fun refresh() {
        when (currentState.selectedTab) {
            ArticleSearchTab.HOT -> searchArticles(page = 1, mode = SearchLoadMode.REFRESH)
            // Users have no separate refresh mode; page 1 is refetched, and the call is ignored
            // while a user search is loading.
            ArticleSearchTab.USER -> searchUsers(append = false)
            ArticleSearchTab.PRODUCT -> searchProducts(page = 1, mode = SearchLoadMode.REFRESH)
            ArticleSearchTab.GROUP -> Unit
        }
    }

    private fun loadMore() {
        when (currentState.selectedTab) {
            // Article and product paging wait until no load, refresh or append is running and the
            // last page reported more. User paging checks only userHasMore, and searchUsers guards
            // the loading flag itself.
            ArticleSearchTab.HOT -> if (
                currentState.articleHasMore &&
                !currentState.articleLoading &&
                !currentState.articleRefreshing &&
                !currentState.articleLoadingMore
            ) {
                searchArticles(page = currentState.articlePage + 1, mode = SearchLoadMode.APPEND)
            }
            ArticleSearchTab.USER -> if (currentState.userHasMore) searchUsers(append = true)
            ArticleSearchTab.PRODUCT -> if (
                currentState.productHasMore &&
                !currentState.productLoading &&
                !currentState.productRefreshing &&
                !currentState.productLoadingMore
            ) {
                searchProducts(page = currentState.productPage + 1, mode = SearchLoadMode.APPEND)
            }
            ArticleSearchTab.GROUP -> Unit
        }
    }

    private fun loadProductCategories() {
        if (currentState.productCategoriesLoading) return
        updateState { copy(productCategoriesLoading = true, productCategoriesError = null) }
        launch(dispatchers.io) {
            // Only the children of the first range entry become product categories. An empty
            // response leaves an empty list, so every non-null category selection is then
            // rejected.
            when (val range = homeRepository.getCategoryRange()) {
                is ApiResult.Success -> {
                    val children = range.data.firstOrNull()?.children.orEmpty()
                    updateState {
                        copy(
                            productCategories = children,
                            productCategoriesLoading = false,
                        )
                    }
                }
                else -> updateState {
                    copy(
                        productCategoriesLoading = false,
                        productCategoriesError = "分类加载失败，请重试",
                    )
                }
            }
        }
    }

    // INITIAL reads the HOT slot of the keyword map, while REFRESH and APPEND prefer the active
    // keyword of the last initial search.
    private fun searchArticles(page: Int, mode: SearchLoadMode) {
        val keyword = when (mode) {
            SearchLoadMode.INITIAL -> currentState.keywords[ArticleSearchTab.HOT].orEmpty().trim()
            SearchLoadMode.REFRESH,
            SearchLoadMode.APPEND,
            -> activeArticleKeyword ?: currentState.keywords[ArticleSearchTab.HOT].orEmpty().trim()
        }
        // A blank keyword returns before any state or revision changes.
        if (keyword.isEmpty()) return
        if (mode == SearchLoadMode.INITIAL) activeArticleKeyword = keyword
        // Appends neither bump the revision nor cancel the running job. Initial and refresh
        // searches do both, which makes any append still in flight stale.
        val revision = if (mode == SearchLoadMode.APPEND) articleRevision else ++articleRevision
        if (mode != SearchLoadMode.APPEND) articleJob?.cancel()
        // INITIAL shows full loading. REFRESH shows refreshing over existing items, or full
        // loading when the list is empty. APPEND shows load-more, keeps any earlier articleError
        // and clears only the load-more error.
        updateState {
            copy(
                articleLoading = mode == SearchLoadMode.INITIAL || (mode == SearchLoadMode.REFRESH && articles.isEmpty()),
                articleRefreshing = mode == SearchLoadMode.REFRESH && articles.isNotEmpty(),
                articleLoadingMore = mode == SearchLoadMode.APPEND,
                articleError = if (mode == SearchLoadMode.APPEND) articleError else null,
                articleLoadMoreError = null,
            )
        }
        articleJob = launch {
            when (val result = withContext(dispatchers.io) { articleRepository.searchArticles(page = page, limit = ARTICLE_PAGE_SIZE, keyword = keyword) }) {
                is ApiResult.Success -> {
                    // Success, Error and other results are each applied only while this request's
                    // revision and keyword are still current.
                    if (!isCurrentArticleSearch(revision, keyword)) return@launch
                    updateState {
                        copy(
                            articles = if (mode == SearchLoadMode.APPEND) {
                                (articles + result.data).distinctBy { article -> article.id }
                            } else {
                                result.data
                            },
                            articlePage = page,
                            articleHasMore = result.data.size >= ARTICLE_PAGE_SIZE,
                            articleLoading = false,
                            articleRefreshing = false,
                            articleLoadingMore = false,
                            articleError = null,
                            articleLoadMoreError = null,
                            articleSearched = true,
                        )
                    }
                }
                is ApiResult.Error -> {
                    if (!isCurrentArticleSearch(revision, keyword)) return@launch
                    failArticleSearch(mode, result.message)
                }
                else -> {
                    if (!isCurrentArticleSearch(revision, keyword)) return@launch
                    failArticleSearch(mode, "网络异常，请稍后重试")
                }
            }
        }
    }

    // Uses the same keyword choice, revision and loading-flag scheme as searchArticles, with the
    // selected category added as part of the query.
    private fun searchProducts(page: Int, mode: SearchLoadMode) {
        val keyword = when (mode) {
            SearchLoadMode.INITIAL -> currentState.keywords[ArticleSearchTab.PRODUCT].orEmpty().trim()
            SearchLoadMode.REFRESH,
            SearchLoadMode.APPEND,
            -> activeProductKeyword ?: currentState.keywords[ArticleSearchTab.PRODUCT].orEmpty().trim()
        }
        val categoryId = currentState.selectedProductCategoryId
        // An initial search records its keyword and category as active. A non-empty keyword is
        // added to the store, and the store's returned list becomes the shown history; the trimmed
        // keyword is written back to the PRODUCT slot.
        if (mode == SearchLoadMode.INITIAL) {
            activeProductKeyword = keyword
            activeProductCategoryId = categoryId
            val history = if (keyword.isNotEmpty()) {
                searchHistoryStore.add(keyword)
            } else {
                currentState.productSearchHistory
            }
            updateState {
                copy(
                    keywords = keywords + (ArticleSearchTab.PRODUCT to keyword),
                    productSearchHistory = history,
                )
            }
        }
        val revision = if (mode == SearchLoadMode.APPEND) productRevision else ++productRevision
        if (mode != SearchLoadMode.APPEND) productJob?.cancel()
        updateState {
            copy(
                productLoading = mode == SearchLoadMode.INITIAL || (mode == SearchLoadMode.REFRESH && products.isEmpty()),
                productRefreshing = mode == SearchLoadMode.REFRESH && products.isNotEmpty(),
                productLoadingMore = mode == SearchLoadMode.APPEND,
                productError = if (mode == SearchLoadMode.APPEND) productError else null,
                productLoadMoreError = null,
            )
        }
        productJob = launch {
            // An empty keyword browses the category through getProducts with pages of 8; otherwise
            // the use case searches by keyword, page and category.
            val result = withContext(dispatchers.io) { if (keyword.isEmpty()) {
                productRepository.getProducts(categoryId, page, pageSize = 8)
            } else {
                searchProducts(
                    SearchProductsUseCase.Params(
                        query = keyword,
                        page = page,
                        categoryId = categoryId,
                    ),
                )
            } }
            when (result) {
                is ApiResult.Success -> {
                    // On top of the revision and active-keyword checks, the request's category
                    // must equal both the active category and the one selected in state now.
                    if (!isCurrentProductSearch(revision, keyword, categoryId)) return@launch
                    updateState {
                        copy(
                            products = if (mode == SearchLoadMode.APPEND) {
                                (products + result.data.items).distinctBy { it.id }
                            } else {
                                result.data.items
                            },
                            productPage = result.data.page,
                            productHasMore = result.data.hasMore,
                            productLoading = false,
                            productRefreshing = false,
                            productLoadingMore = false,
                            productError = null,
                            productLoadMoreError = null,
                            productSearched = true,
                        )
                    }
                }
                is ApiResult.Error -> {
                    if (!isCurrentProductSearch(revision, keyword, categoryId)) return@launch
                    failProductSearch(mode, result.message)
                }
                else -> {
                    if (!isCurrentProductSearch(revision, keyword, categoryId)) return@launch
                    failProductSearch(mode, "网络异常，请稍后重试")
                }
            }
        }
    }

    // An APPEND failure keeps the list and any earlier error and sets only the load-more error.
    // Any other mode sets the main error and clears the load-more error. A toast is sent either
    // way.
    private fun failArticleSearch(mode: SearchLoadMode, message: String) {
        updateState {
            copy(
                articleLoading = false,
                articleRefreshing = false,
                articleLoadingMore = false,
                articleError = if (mode == SearchLoadMode.APPEND) articleError else message,
                articleLoadMoreError = if (mode == SearchLoadMode.APPEND) message else null,
                articleSearched = true,
            )
        }
        sendEffect(ArticleSearchEffect.ShowToast(message))
    }

    // Applies the same split as failArticleSearch to the product flags.
    private fun failProductSearch(mode: SearchLoadMode, message: String) {
        updateState {
            copy(
                productLoading = false,
                productRefreshing = false,
                productLoadingMore = false,
                productError = if (mode == SearchLoadMode.APPEND) productError else message,
                productLoadMoreError = if (mode == SearchLoadMode.APPEND) message else null,
                productSearched = true,
            )
        }
        sendEffect(ArticleSearchEffect.ShowToast(message))
    }

    // A result counts only if no newer initial or refresh search has started and the active
    // keyword is still the one it queried.
    private fun isCurrentArticleSearch(revision: Long, keyword: String): Boolean =
        revision == articleRevision && keyword == activeArticleKeyword

    // The category must match both the active category of the last initial search and the current
    // selection.
    private fun isCurrentProductSearch(
        revision: Long,
        keyword: String,
        categoryId: Long?,
    ): Boolean =
        revision == productRevision &&
            keyword == activeProductKeyword &&
            categoryId == activeProductCategoryId &&
            categoryId == currentState.selectedProductCategoryId

    companion object {
        /**
         * MAX_QUERY_LENGTH bounds keywords set by edits and by product keyword picks.
         * ARTICLE_PAGE_SIZE is both the requested page size and the full-page threshold for
         * articleHasMore.
         */
        private const val MAX_QUERY_LENGTH = 50
        private const val ARTICLE_PAGE_SIZE = 20
    }
}
