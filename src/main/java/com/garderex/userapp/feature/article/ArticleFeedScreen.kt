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

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.garderex.userapp.core.platform.AppLifecycle
import com.garderex.userapp.core.platform.AppLifecycleState
import com.garderex.userapp.core.ui.AppConfirmDialog
import com.garderex.userapp.core.ui.AppDialogAction
import com.garderex.userapp.core.ui.AppSnackbarHost
import com.garderex.userapp.core.ui.AppTabPager
import com.garderex.userapp.core.ui.rememberTabPagerState
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppSizes
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.domain.model.Article
import com.garderex.userapp.domain.model.canReportOrBlockUser
import com.garderex.userapp.feature.live.LiveListViewModel
import org.jetbrains.compose.resources.painterResource
import userapp.shared.generated.resources.Res
import userapp.shared.generated.resources.icon_menu
import userapp.shared.generated.resources.retie_search

private val PageBg = AppColors.background
internal val TextDark = AppColors.textPrimary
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
    // Each effect is shown as its toString text. showSnackbar suspends until the snackbar is
    // dismissed, so effects are shown one after another instead of overlapping.
    LaunchedEffect(viewModel) {
        viewModel.effect.collect { effect ->
            snackbarHostState.showSnackbar(effect.toString())
        }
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
                onPageChanged = { page ->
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
                onDismiss = { reportTarget = null },
                dismissText = "取消",
                onDismissClick = { reportTarget = null },
                action = AppDialogAction(
                    "屏蔽",
                    {
                        // Blocking acts on the author's user id, not on the article. Every dialog
                        // path (report, block, cancel, dismiss) resets reportTarget to null, which
                        // closes the dialog.
                        viewModel.sendEvent(ArticleFeedEvent.BlockUser(article.userId))
                        reportTarget = null
                    },
                ),
            )
        }
    }
}
