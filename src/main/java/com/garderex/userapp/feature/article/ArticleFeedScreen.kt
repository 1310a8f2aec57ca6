/*
 * Renders an article feed as a top bar (menu icon, tab labels, search icon) above a horizontal
 * pager of tab pages, with a snackbar host and a report/block dialog layered on top. The view
 * model's uiState supplies the current tab and the feed data passed to each page. Tab taps, pager
 * swipes, account changes and visibility changes go back to the view model as ArticleFeedEvent
 * values. The view model's effects come back as snackbar messages. A page's report request is
 * stored in local state and opens the confirm dialog, and every button in that dialog clears it
 * again.
 */
package com.garderex.userapp.feature.article

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.staggeredgrid.LazyStaggeredGridState
import androidx.compose.foundation.lazy.staggeredgrid.LazyVerticalStaggeredGrid
import androidx.compose.foundation.lazy.staggeredgrid.StaggeredGridCells
import androidx.compose.foundation.lazy.staggeredgrid.StaggeredGridItemSpan
import androidx.compose.foundation.lazy.staggeredgrid.items
import androidx.compose.foundation.lazy.staggeredgrid.rememberLazyStaggeredGridState
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import coil3.compose.AsyncImage
import com.garderex.userapp.core.image.rememberCachedUrlImage
import com.garderex.userapp.core.platform.AppLifecycle
import com.garderex.userapp.core.platform.AppLifecycleState
import com.garderex.userapp.core.ui.AppConfirmDialog
import com.garderex.userapp.core.ui.AppDialogAction
import com.garderex.userapp.core.ui.AppSnackbarHost
import com.garderex.userapp.core.ui.AppTabPager
import com.garderex.userapp.core.ui.CommonEmptyState
import com.garderex.userapp.core.ui.CommonStatusContent
import com.garderex.userapp.core.ui.CommonStatusType
import com.garderex.userapp.core.ui.OfficialAccountBadge
import com.garderex.userapp.core.ui.TabPagerState
import com.garderex.userapp.core.ui.rememberTabPagerState
import com.garderex.userapp.core.ui.theme.AppBorders
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppElevation
import com.garderex.userapp.core.ui.theme.AppShapes
import com.garderex.userapp.core.ui.theme.AppSizes
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography
import com.garderex.userapp.domain.model.Article
import com.garderex.userapp.domain.model.canReportOrBlockUser
import com.garderex.userapp.feature.live.LiveListScreen
import com.garderex.userapp.feature.live.LiveListViewModel
import org.jetbrains.compose.resources.painterResource
import userapp.shared.generated.resources.Res
import userapp.shared.generated.resources.art_like
import userapp.shared.generated.resources.art_like_active
import userapp.shared.generated.resources.article_video_play
import userapp.shared.generated.resources.icon_menu
import userapp.shared.generated.resources.retie_search

private val PageBg = AppColors.background
private val TextDark = AppColors.textPrimary
private val TextGray = AppColors.textSecondary
private val LikeGray = AppColors.textHint
private val LikeRed = AppColors.likeActive
private val ActiveGold = AppColors.actionGold
private val Divider = AppColors.divider
/**
 * The order of this list sets the page indices for signed-in users: FOLLOW is page 0 and DISCOVER
 * is page 1.
 */
private val ArticleTabs: List<ArticleTab> = listOf(ArticleTab.FOLLOW, ArticleTab.DISCOVER)

// Falls back to the first page when the tab is not among the visible tabs.
fun articleFeedPageForTab(visibleTabs: List<ArticleTab>, tab: ArticleTab): Int = visibleTabs.indexOf(tab).coerceAtLeast(0)

/**
 * The tab list depends on isAuthenticated, so the pager's page count and the labels shown change
 * with it. Clicks are passed out through the callbacks. onVideoClick falls back to onArticleClick
 * when the caller does not supply one.
 */
@Composable
fun ArticleFeedScreen(
    viewModel: ArticleFeedViewModel,
    liveViewModel: LiveListViewModel? = null,
    isVisible: Boolean = true,
    isAuthenticated: Boolean = true,
    accountUserId: Long? = 0L,
    onOpenMenu: () -> Unit = {},
    onOpenSearch: () -> Unit = {},
    onArticleClick: (Long) -> Unit = {},
    onVideoClick: (Long) -> Unit = onArticleClick,
    onUserClick: (Long) -> Unit = {},
    onRoomClick: (Long) -> Unit = {},
    onRequireLogin: () -> Unit = {},
) {
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    val lifecycle by AppLifecycle.state.collectAsState()
    // The feed counts as visible only while the screen is shown and the app is not in the background.
    val lifecycleActive = isVisible && lifecycle != AppLifecycleState.BACKGROUND
    // Signed-out users get only DISCOVER. Keying remember on isAuthenticated keeps the same list
    // instance between recompositions, so the key(tabs) below rebuilds the pager only when the
    // sign-in state flips.
    val tabs = remember(isAuthenticated) {
        if (isAuthenticated) ArticleTabs else listOf(ArticleTab.DISCOVER)
    }
    val snackbarHostState = remember { SnackbarHostState() }
    // The pager state is recreated whenever the visible tab list changes.
    val pagerState = key(tabs) {
        rememberTabPagerState(
            initialPage = articleFeedPageForTab(tabs, state.tab),
            pageCount = { tabs.size },
        )
    }
    // Holds the article whose report/block dialog is pending. Null means no dialog is shown.
    var reportTarget by remember { mutableStateOf<Article?>(null) }

    // Both events are sent again whenever either key changes, always account first and visibility
    // second. The view model therefore gets the account id before it is told whether the feed is
    // active.
    LaunchedEffect(accountUserId, lifecycleActive) {
        viewModel.sendEvent(ArticleFeedEvent.AccountChanged(accountUserId))
        viewModel.sendEvent(ArticleFeedEvent.VisibilityChanged(lifecycleActive))
    }
    // When the screen leaves composition, or the view model instance changes, this reports the
    // feed as not visible. The last visibility value the view model received is then false.
    DisposableEffect(viewModel) {
        onDispose { viewModel.sendEvent(ArticleFeedEvent.VisibilityChanged(false)) }
    }
    // Each effect is shown as its message. showSnackbar suspends until the snackbar is
    // dismissed, so effects are shown one after another instead of overlapping.
    LaunchedEffect(viewModel) {
        viewModel.effect.collect(ArticleFeedEffectCollector(snackbarHostState))
    }

    // A tab missing from the current list is ignored. Example: FOLLOW while signed out gives
    // indexOf -1, so no event is sent and the pager does not move. Otherwise the view model is
    // updated first and the pager is moved second.
    val selectTab = { tab: ArticleTab ->
        val targetPage = tabs.indexOf(tab)
        if (targetPage >= 0) {
            viewModel.sendEvent(ArticleFeedEvent.SelectTab(tab))
            pagerState.selectPage(targetPage)
        }
    }

    Box(modifier = Modifier.fillMaxSize().background(PageBg)) {
        Column(modifier = Modifier.fillMaxSize()) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(AppColors.surface)
                    .statusBarsPadding(),
            ) {
                Box(
                    modifier = Modifier.fillMaxWidth().height(44.dp),
                ) {
                    Image(
                        painter = painterResource(Res.drawable.icon_menu),
                        contentDescription = "菜单",
                        modifier = Modifier.align(Alignment.CenterStart)
                            .padding(start = AppSpacing.large)
                            .size(AppSizes.drawerMenuIconWidth, AppSizes.drawerMenuIconHeight)
                            .clickable { onOpenMenu() },
                        colorFilter = ColorFilter.tint(TextDark),
                    )
                    Row(
                        modifier = Modifier.align(Alignment.Center),
                        horizontalArrangement = Arrangement.spacedBy(AppSpacing.large),
                    ) {
                        // The FOLLOW label appears only when FOLLOW is in tabs, so it never points
                        // at a page that does not exist.
                        if (isAuthenticated) {
                            TabText(
                                "关注",
                                tabs[pagerState.selectedPage] == ArticleTab.FOLLOW,
                            ) { selectTab(ArticleTab.FOLLOW) }
                        }
                        TabText(
                            "发现",
                            tabs[pagerState.selectedPage] == ArticleTab.DISCOVER,
                        ) { selectTab(ArticleTab.DISCOVER) }
                    }
                    Image(
                        painter = painterResource(Res.drawable.retie_search),
                        contentDescription = "搜索",
                        modifier = Modifier
                            .align(Alignment.CenterEnd)
                            .padding(end = AppSpacing.large)
                            .size(20.dp)
                            .clickable { onOpenSearch() },
                        colorFilter = ColorFilter.tint(TextDark),
                    )
                }
            }
            // Page keys come from the tab names, which keeps each page's identity stable. A swipe
            // sends SelectTab only when the view model's current tab differs, so a page change
            // started by selectTab, which has already sent the event, is not sent a second time.
            // getOrNull skips any page index that is outside the tab list.
            AppTabPager(
                state = pagerState,
                modifier = Modifier.weight(1f),
                key = { page -> tabs[page].name },
                onSelectedPageChanged = { page ->
                    tabs.getOrNull(page)?.let { tab ->
                        if (viewModel.currentState.tab != tab) viewModel.sendEvent(ArticleFeedEvent.SelectTab(tab))
                    }
                },
            ) { page ->
                pagerContent(
                    page = page,
                    tabs = tabs,
                    isAuthenticated = isAuthenticated,
                    isActive = lifecycleActive,
                    pagerState = pagerState,
                    viewModel = viewModel,
                    liveViewModel = liveViewModel,
                    feedState = state,
                    onArticleClick = onArticleClick,
                    onVideoClick = onVideoClick,
                    onUserClick = onUserClick,
                    onRoomClick = onRoomClick,
                    onRequireLogin = onRequireLogin,
                    onReport = { reportTarget = it },
                )
            }
        }
        // Aligned to the bottom of the outer Box, so snackbars are drawn over the pager.
        AppSnackbarHost(snackbarHostState, Modifier.align(Alignment.BottomCenter))
        val article = reportTarget
        // The dialog is shown only when canReportOrBlockUser allows it for the current user and
        // the article's author. If it does not, reportTarget stays set but nothing is displayed.
        if (article != null && canReportOrBlockUser(state.currentUserId, article.userId)) {
            AppConfirmDialog(
                title = "内容操作",
                message = "举报只会记录在当前账号本地；屏蔽后，该用户内容将从当前账号页面中隐藏。",
                confirmText = "举报",
                onConfirm = {
                    viewModel.sendEvent(ArticleFeedEvent.ReportArticle(article))
                    reportTarget = null
                },
                onDismissRequest = { reportTarget = null },
                dismissText = "取消",
                onDismiss = { reportTarget = null },
                extraAction = AppDialogAction(
                    "屏蔽",
                    {
                        // Blocking acts on the author's user id, not on the article. Every dialog
                        // path (report, block, cancel, dismiss) resets reportTarget to null, which
                        // closes the dialog.
                        viewModel.sendEvent(ArticleFeedEvent.BlockAuthor(article))
                        reportTarget = null
                    },
                ),
            )
        }
    }
}

// Content of one pager page: the feed of the tab at [page].
@Composable
private fun PagerScope.pagerContent(
    page: Int,
    tabs: List<ArticleTab>,
    isAuthenticated: Boolean,
    isActive: Boolean,
    pagerState: TabPagerState,
    viewModel: ArticleFeedViewModel,
    liveViewModel: LiveListViewModel?,
    feedState: ArticleFeedState,
    onArticleClick: (Long) -> Unit,
    onVideoClick: (Long) -> Unit,
    onUserClick: (Long) -> Unit,
    onRoomClick: (Long) -> Unit,
    onRequireLogin: () -> Unit,
    onReport: (Article) -> Unit,
) {
    val tab = tabs[page]
    // Each tab has its own feed, so refresh and load-more events carry this same tab back to the
    // view model.
    val state = feedState.feed(tab)
    val isFollowing = tab == ArticleTab.FOLLOW
    val visualStyle = if (tab == ArticleTab.FOLLOW) {
        ArticleFeedVisualStyle.FOLLOWING
    } else {
        ArticleFeedVisualStyle.DISCOVER
    }
    // Only the DISCOVER tab has a section choice, and every other tab passes null.
    val discoverSection = if (tab == ArticleTab.DISCOVER) {
        feedState.discoverSection
    } else {
        null
    }
    // Both conditions must hold. With isActive true and settledPage 2, page 2 gets true, while
    // page 3, drawn beside it during a swipe, gets false.
    val isCurrentPage = isActive && pagerState.settledPage == page

    ArticleFeedPage(
        state = state,
        showFollowedUsers = isFollowing,
        visualStyle = visualStyle,
        discoverSection = discoverSection,
        liveViewModel = liveViewModel,
        isVisible = isCurrentPage,
        onDiscoverSectionChange = { section ->
            if (section == ArticleDiscoverSection.LIVE && liveViewModel == null) {
                // The LIVE section cannot be shown without a liveListViewModel, so choosing it
                // while that is null asks for login and the section stays unchanged.
                onRequireLogin()
            } else {
                viewModel.sendEvent(ArticleFeedEvent.SelectDiscoverSection(section))
            }
        },
        onRefresh = { viewModel.sendEvent(ArticleFeedEvent.Refresh(tab)) },
        onLoadMore = { viewModel.sendEvent(ArticleFeedEvent.LoadMore(tab)) },
        onArticleClick = onArticleClick,
        onVideoClick = onVideoClick,
        onUserClick = onUserClick,
        onRoomClick = onRoomClick,
        // Selects the article for reporting or blocking when its author may be acted on.
        onArticleMore = { article ->
            if (!isAuthenticated) {
                onRequireLogin()
            } else if (canReportOrBlockUser(feedState.currentUserId, article.userId)) {
                // When canReportOrBlockUser returns false, the click does nothing and no prompt
                // appears.
                onReport(article)
            }
        },
        onLikeClick = { articleId ->
            if (isAuthenticated) {
                viewModel.sendEvent(ArticleFeedEvent.ToggleLike(articleId))
            } else {
                onRequireLogin()
            }
        },
    )
}

/**
 * Any non-null discoverSection adds the section bar on top. The live list replaces the grid only
 * when the section is LIVE and a liveViewModel is given, so LIVE with a null view model still
 * shows the article grid. The opt-in is needed for PullToRefreshBox.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ArticleFeedPage(
    state: ArticleTabFeedState,
    showFollowedUsers: Boolean,
    visualStyle: ArticleFeedVisualStyle,
    discoverSection: ArticleDiscoverSection?,
    liveViewModel: LiveListViewModel?,
    isVisible: Boolean,
    onDiscoverSectionChange: (ArticleDiscoverSection) -> Unit,
    onRefresh: () -> Unit,
    onLoadMore: () -> Unit,
    onArticleClick: (Long) -> Unit,
    onVideoClick: (Long) -> Unit,
    onUserClick: (Long) -> Unit,
    onRoomClick: (Long) -> Unit,
    onArticleMore: (Article) -> Unit,
    onLikeClick: (Long) -> Unit
) {
    // Holds the scroll position across recompositions and is the layout source the load-more check
    // reads.
    val gridState = rememberLazyStaggeredGridState()
    // True once the footer item is laid out and the last visible item is near the end of the list
    val shouldLoadMore by remember(
        gridState,
        state.articles.size,
        state.loading,
        state.isRefreshing,
        state.isLoadingMore,
        state.hasMore,
        state.loadMoreError
    ) {
        // derivedStateOf tracks only snapshot reads such as gridState.layoutInfo, while the state
        // fields are plain captured values. The remember keys therefore rebuild it whenever one of
        // them changes, or it would keep judging with stale flags.
        derivedStateOf {
            val layoutInfo = gridState.layoutInfo
            // With nothing visible this is -1, so the threshold check below fails.
            val lastVisibleIndex = layoutInfo.visibleItemsInfo.maxOfOrNull { it.index } ?: -1
            // With the footer present, totalItemsCount is articles.size + 1, so 20 articles give
            // 21 items and a footer index of 20. Matching articles.size rejects a layout that
            // still holds the single loading or empty item, or one measured before new articles
            // arrived.
            val footerIndex = layoutInfo.totalItemsCount - 1
            layoutInfo.totalItemsCount > 0 &&
                footerIndex == state.articles.size &&
                lastVisibleIndex >= layoutInfo.totalItemsCount - 4 &&
                state.articles.isNotEmpty() &&
                state.hasMore &&
                state.loadMoreError == null &&
                !state.loading &&
                !state.isRefreshing &&
                !state.isLoadingMore
        }
    }

    // Keyed on the boolean, so the effect calls onLoadMore once per change to true. While
    // isLoadingMore is set the flag drops to false. If the user is still near the end after the
    // page lands, it can rise again and fetch the next page. A non-null loadMoreError keeps it
    // false, so paging stops until the retry button is pressed.
    LaunchedEffect(shouldLoadMore) {
        if (shouldLoadMore) {
            onLoadMore()
        }
    }

    val pageBackground = if (visualStyle == ArticleFeedVisualStyle.DISCOVER) PageBg else Color.White

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(pageBackground)
    ) {
        if (discoverSection != null) {
            DiscoverSectionBar(
                selectedSection = discoverSection,
                onSelect = onDiscoverSectionChange
            )
        }

        // Both conditions must hold; otherwise control falls through to the pull-to-refresh grid
        // below.
        if (discoverSection == ArticleDiscoverSection.LIVE && liveViewModel != null) {
            LiveListScreen(
                viewModel = liveViewModel,
                isVisible = isVisible,
                modifier = Modifier.weight(1f),
                onRoomClick = onRoomClick,
                onAnchorClick = onUserClick,
                showHomeTopBar = false
            )
        } else PullToRefreshBox(
            isRefreshing = state.isRefreshing,
            onRefresh = onRefresh,
            modifier = Modifier
                .weight(1f)
                .background(pageBackground)
        ) {
            ArticleFeedPageContent(
                state = state,
                onRetry = onRefresh,
                showFollowed = showFollowedUsers,
                onFollowedAuthorClick = onUserClick,
                itemSpacing = AppSpacing.small,
                gridState = gridState,
                style = visualStyle,
                // A video article opens through onVideoClick, any other through onArticleClick.
                onArticleClick = { article ->
                    if (article.isVideo) onVideoClick(article.id) else onArticleClick(article.id)
                },
                onArticleMore = onArticleMore,
                onLikeClick = { article -> onLikeClick(article.id) },
                onLoadMoreRetry = onLoadMore,
            )
        }
    }
}

// Body of the feed page shown inside its pull-to-refresh box: loading, error and empty
// states, or the followed-authors row above the staggered article grid.
@Composable private fun BoxScope.ArticleFeedPageContent(
    state: ArticleTabFeedState,
    onRetry: () -> Unit,
    showFollowed: Boolean,
    onFollowedAuthorClick: (Long) -> Unit,
    itemSpacing: Dp,
    gridState: LazyStaggeredGridState,
    style: ArticleFeedVisualStyle,
    onArticleClick: (Article) -> Unit,
    onArticleMore: (Article) -> Unit,
    onLikeClick: (Article) -> Unit,
    onLoadMoreRetry: () -> Unit,
) {
    // The first matching branch wins. Loading, or a refresh while no articles are shown, displays
    // the spinner even if an error is set.
    when {
        state.loading || (state.articles.isEmpty() && state.isRefreshing) -> {
            FeedStatus(loading = true, height = 180)
        }
        // An error replaces the page only when there are no articles, so a failed refresh leaves
        // the existing list on screen.
        state.error != null && state.articles.isEmpty() -> {
            CommonStatusContent(
                type = CommonStatusType.LOAD_FAILED,
                onAction = onRetry,
                description = state.error,
                actionLabel = "重新加载",
            )
        }
        // Before the first load has completed, an empty list still shows the spinner. The empty
        // notice appears only after a load finishes with nothing.
        !state.loaded && state.articles.isEmpty() -> {
            FeedStatus(loading = true, height = 180)
        }
        // This branch runs only when nothing is loading, no error is set, loaded is true and the
        // list is empty.
        state.articles.isEmpty() -> {
            CommonEmptyState(
                title = "暂无内容",
                description = "这里暂时没有可展示的笔记",
            )
        }
        else -> {
            // The grid's weight(1f) takes the height left over after the optional followed-authors
            // row.
            Column(modifier = Modifier.fillMaxSize()) {
                if (showFollowed) {
                    // This row gets the same article list as the grid. Tapping an author reports
                    // that author's id.
                    FollowedAuthorsRow(
                        articles = state.articles,
                        onUserClick = onFollowedAuthorClick,
                    )
                }
                LazyVerticalStaggeredGrid(
                    columns = StaggeredGridCells.Fixed(2),
                    modifier = Modifier.weight(1f).fillMaxWidth(),
                    state = gridState,
                    contentPadding = PaddingValues(
                        start = AppSpacing.small,
                        end = AppSpacing.small,
                        top = AppSpacing.small,
                        bottom = AppSpacing.large,
                    ),
                    verticalItemSpacing = itemSpacing,
                    horizontalArrangement = Arrangement.spacedBy(itemSpacing),
                ) {
                    // Keying by article id keeps item state and scroll position across updates.
                    // Compose lazy keys must be unique, so the list must not hold two articles
                    // with the same id.
                    items(
                        items = state.articles,
                        key = { it.id },
                    ) { article ->
                        ArticleCard(
                            article = article,
                            visualStyle = style,
                            onUserClick = { onFollowedAuthorClick(article.userId) },
                            onClick = { onArticleClick(article) },
                            onLongClick = { onArticleMore(article) },
                            onLikeClick = { onLikeClick(article) },
                        )
                    }
                    // This footer spans both columns and always comes after the last card.
                    item(key = "load_more", span = StaggeredGridItemSpan.FullLine) {
                        FeedStatus(
                            text = when {
                                state.loadMoreError != null -> "加载失败，点击重试"
                                !state.hasMore -> "没有更多了"
                                else -> null
                            },
                            loading = state.isLoadingMore,
                            height = 44,
                            onClick = if (state.loadMoreError != null) onLoadMoreRetry else null,
                        )
                    }
                }
            }
        }
    }
}

/**
 * The bar is a fixed 31dp-high row, with section spacing between labels and at both ends.
 */
@Composable private fun DiscoverSectionBar(
    selectedSection: ArticleDiscoverSection,
    onSelect: (ArticleDiscoverSection) -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(31.dp)
            .padding(start = AppSpacing.section, top = AppSpacing.small, end = AppSpacing.section, bottom = AppSpacing.tiny),
        horizontalArrangement = Arrangement.spacedBy(AppSpacing.section),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A label is marked selected only when selectedSection equals its value. Tapping a label
        // always calls onSelect, even if it is already selected.
        DiscoverSectionText(
            text = "推荐",
            selected = selectedSection == ArticleDiscoverSection.RECOMMEND,
            onClick = { onSelect(ArticleDiscoverSection.RECOMMEND) },
        )
        DiscoverSectionText(
            text = "直播",
            selected = selectedSection == ArticleDiscoverSection.LIVE,
            onClick = { onSelect(ArticleDiscoverSection.LIVE) },
        )
        DiscoverSectionText(
            text = "热帖",
            selected = selectedSection == ArticleDiscoverSection.HOT,
            onClick = { onSelect(ArticleDiscoverSection.HOT) },
        )
    }
}


/**
 * A selected label is drawn bold in the primary text color; an unselected one is drawn in normal
 * weight with the hint color. The whole text is the tap target.
 */
@Composable
private fun DiscoverSectionText(
    text: String,
    selected: Boolean,
    onClick: () -> Unit,
) = Text(
    text = text,
    modifier = Modifier.clickable(onClick = onClick),
    color = if (selected) TextDark else AppColors.textHint,
    fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
    style = AppTypography.body,
)

/**
 * The height is taken in whole dp. Loading wins over text: when loading is true, any text is
 * ignored. When text is null and nothing is loading, the box stays empty but still takes its full
 * height.
 */
@Composable
private fun FeedStatus(
    text: String? = null,
    loading: Boolean = false,
    height: Int,
    onClick: (() -> Unit)? = null,
) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(height.dp)
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier),
        contentAlignment = Alignment.Center,
    ) {
        if (loading) {
            CircularProgressIndicator(
                modifier = Modifier.size(AppSizes.progressButton),
                color = Color(0xFFF8C008),
                strokeWidth = AppBorders.progress,
            )
        } else {
            text?.let {
                Text(
                    text = it,
                    color = TextGray,
                    style = AppTypography.hint,
                )
            }
        }
    }
}

/**
 * Text color is the same for both states, so only the font weight and the underline show which tab
 * is active.
 */
@Composable
private fun TabText(
    text: String,
    active: Boolean,
    onClick: () -> Unit,
) = Column(
    modifier = Modifier.clickable(onClick = onClick),
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.CenterHorizontally,
) {
    Text(
        text = text,
        color = TextDark,
        fontWeight = if (active) FontWeight.Bold else FontWeight.Normal,
        lineHeight = AppTypography.proportionalLineHeight,
        style = AppTypography.sectionTitle,
    )
    // The bar is drawn for every tab and is only transparent when inactive, so all tabs keep the
    // same height and switching tabs does not shift the layout.
    Spacer(Modifier.height(AppSpacing.micro))
    // Underline indicator, visible only on the active tab
    Box(
        modifier = Modifier
            .width(16.dp)
            .height(3.dp)
            .clip(AppShapes.tag)
            .background(if (active) ActiveGold else Color.Transparent),
    )
}


// Card for one article: cover, title, author row and like control.
@Composable
private fun ArticleCard(
    article: Article,
    visualStyle: ArticleFeedVisualStyle,
    onUserClick: () -> Unit,
    onClick: () -> Unit,
    onLongClick: () -> Unit,
    onLikeClick: () -> Unit
) {
    // Any style other than FOLLOWING gets the compact staggered layout; this one flag drives the
    // shadow, cover size, padding and title line limit.
    val isFollow = visualStyle == ArticleFeedVisualStyle.FOLLOWING
    // Clip comes after shadow so the shadow is not cut away, and before background and
    // combinedClickable so the surface fill and the press ripple follow the card shape.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .shadow(
                if (isFollow) AppElevation.medium else AppElevation.low,
                AppShapes.card,
                ambientColor = Color.Black.copy(alpha = if (isFollow) 0.04f else 0.05f),
                spotColor = Color.Black.copy(alpha = if (isFollow) 0.04f else 0.05f)
            )
            .clip(AppShapes.card)
            .background(AppColors.surface)
            .combinedClickable(onClick = onClick, onLongClick = onLongClick)
    ) {
        Box(
            modifier = if (isFollow) {
                Modifier
                    .fillMaxWidth()
                    .height(220.dp)
            } else {
                // Vary the cover height by article id for a staggered look
                val ratio = when (article.id % 3) {
                    0L -> 1f
                    1L -> 0.75f
                    else -> 0.8f
                }
                Modifier
                    .fillMaxWidth()
                    .aspectRatio(ratio)
            }
        ) {
            // The cover fills the box and is cropped to it; the cardTop shape rounds only the top
            // corners where the image meets the card edge.
            AsyncImage(
                model = rememberCachedUrlImage(article.coverImage),
                contentDescription = null,
                modifier = Modifier
                    .fillMaxSize()
                    .clip(AppShapes.cardTop),
                contentScale = ContentScale.Crop
            )
            // The play badge appears only for video articles and sits over the cover's top-right
            // corner. It has no click handler of its own, so a tap on it reaches the card's
            // onClick.
            if (article.isVideo) {
                Box(
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .padding(top = AppSpacing.tiny, end = AppSpacing.small)
                        .size(25.dp)
                        .clip(AppShapes.circle)
                        .background(Color.Black.copy(alpha = 0.3f)),
                    contentAlignment = Alignment.Center
                ) {
                    Image(
                        painter = painterResource(Res.drawable.article_video_play),
                        contentDescription = "播放视频",
                        modifier = Modifier.size(11.dp)
                    )
                }
            }
        }
        // FOLLOWING cards use medium inner padding, all others small.
        Column(modifier = if (isFollow) Modifier.padding(AppSpacing.medium) else Modifier.padding(AppSpacing.small)) {
            Text(
                text = article.title,
                color = TextDark,
                style = AppTypography.sectionTitle,
                fontWeight = FontWeight.Bold,
                lineHeight = AppTypography.sectionTitle.lineHeight,
                maxLines = if (isFollow) 3 else 2,
                overflow = TextOverflow.Ellipsis
            )
            Spacer(modifier = Modifier.height(AppSpacing.small))
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                // weight(1f) gives the author area all width the like control leaves, so a long
                // name is shortened rather than pushing the count off the card. Its own clickable
                // catches taps here and sends them to onUserClick instead of the card's onClick.
                Row(
                    modifier = Modifier
                        .weight(1f)
                        .clickable(onClick = onUserClick),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    AsyncImage(
                        model = rememberCachedUrlImage(article.authorAvatar),
                        contentDescription = null,
                        modifier = Modifier.size(20.dp).clip(AppShapes.circle),
                        contentScale = ContentScale.Crop
                    )
                    Spacer(modifier = Modifier.width(AppSpacing.tiny))
                    // Weighting the name as well keeps the avatar at its size and leaves room for
                    // the badge after a shortened name.
                    Text(
                        text = article.authorName,
                        modifier = Modifier.weight(1f),
                        color = TextGray,
                        style = AppTypography.assistLabel,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                    OfficialAccountBadge(userId = article.userId)
                }
                // remember keeps one interaction source across recompositions; together with
                // indication = null the like tap shows no ripple.
                val interaction = remember { MutableInteractionSource() }
                // The click label switches with liked so screen readers announce "取消点赞" on a liked
                // article and "点赞" otherwise. Padding follows clickable, so the padded area is
                // part of the tap target; no end padding keeps the icon flush with the card's
                // inner right edge.
                Row(
                    modifier = Modifier
                        .clickable(
                            interactionSource = interaction,
                            indication = null,
                            onClickLabel = if (article.liked) "取消点赞" else "点赞",
                            onClick = onLikeClick
                        )
                        .padding(
                            start = AppSpacing.compact,
                            top = AppSpacing.compact,
                            bottom = AppSpacing.compact
                        ),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The drawable and its tint both switch on liked, with the tint setting the
                    // final color: red when liked, hint gray when not.
                    Image(
                        painter = painterResource(if (article.liked) Res.drawable.art_like_active else Res.drawable.art_like),
                        contentDescription = null,
                        modifier = Modifier.size(12.dp),
                        colorFilter = ColorFilter.tint(if (article.liked) LikeRed else LikeGray)
                    )
                    Spacer(modifier = Modifier.width(AppSpacing.micro))
                    // The count always uses LikeGray; only the icon shows the liked state.
                    Text(text = formatCount(article.likeCount), color = LikeGray, style = AppTypography.assistLabel)
                }
            }
        }
    }
}


// One entry per distinct author of the given articles, at most 12.
@Composable
private fun FollowedAuthorsRow(
    articles: List<Article>,
    onUserClick: (Long) -> Unit,
) {
    // distinctBy keeps the first article for each userId, in input order, and remember recomputes
    // only when the articles list changes.
    val users = remember(articles) { articles.distinctBy { it.userId }.take(12) }
    // With no authors nothing is drawn, so no empty bordered strip appears.
    if (users.isEmpty()) return
    LazyRow(
        modifier = Modifier
            .fillMaxWidth()
            .height(94.dp)
            .border(AppBorders.hairline, Divider)
            .padding(AppSpacing.medium),
        horizontalArrangement = Arrangement.spacedBy(AppSpacing.compact),
    ) {
        // userId is a safe key because distinctBy has already made it unique, and LazyRow needs
        // unique keys.
        items(users, key = { it.userId }) { article ->
            FollowedAuthorItem(users) { onUserClick(it.userId) }(this, users.indexOf(article))
        }
    }
}

/**
 * Digits are cut off, not rounded: 12_345 gives "1.2w", 1_999 gives "1.9k", and anything below
 * 1_000, negatives included, prints as is.
 */
private fun formatCount(value: Long): String = when {
    value >= 10_000 -> "${value / 10_000}.${value % 10_000 / 1000}w"
    value >= 1_000 -> "${value / 1_000}.${value % 1_000 / 100}k"
    else -> value.toString()
}
