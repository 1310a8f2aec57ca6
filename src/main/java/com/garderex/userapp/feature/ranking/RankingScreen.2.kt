/*
 * Renders a ranking page with a podium, a list of the remaining entries and, when a current user
 * is supplied, a bottom bar showing that user's own standing. The caller supplies all data and
 * loading flags, and the screen reports back through callbacks for refresh, load-more, retry, user
 * clicks and back. Entries already on the podium are removed from the lower list before anything
 * is drawn. The body shows either a loading indicator, an error, an empty message or the
 * scrollable list. A share sheet and a short-lived tip are drawn on top of the scaffold.
 */
package com.garderex.userapp.feature.ranking

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.garderex.userapp.core.platform.shareToWeChat
import com.garderex.userapp.core.ui.AppPageScaffold
import com.garderex.userapp.core.ui.AppPageSystemBars
import com.garderex.userapp.core.ui.AppShareBottomSheet
import com.garderex.userapp.core.ui.AppTip
import com.garderex.userapp.core.ui.AppTopBarDefaults
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppTypography
import com.garderex.userapp.data.remote.dto.CurrentVIPRankingDto
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

private val RankingBg = AppColors.surfaceMuted
/**
 * Passed as the first colour to the top-bar colours, behind white title and icons.
 */
private val RankingHeaderTop = Color(0xFF0F0E0A)
/**
 * Fills the system-bar area above the 44 dp top bar.
 */
private val RankingStatusBar = Color(0xFF12100B)

/**
 * 珠宝尊享排行榜。
 *
 * 前 3 名取自 [topThree]；[others] 去掉与前 3 名重复的用户后列在其下。滚动接近列表底部时
 * 触发 [onLoadMore]，下拉触发 [onRefresh]。有 [currentUser] 时，其排名（结合 [personalRanking]）
 * 显示在底部栏。
 */
@Composable
fun RankingScreen(
    onBack: () -> Unit = {},
    topThree: List<RankingUser> = emptyList(),
    others: List<RankingUser> = emptyList(),
    currentUserId: Long? = null,
    currentUser: RankingUser? = null,
    personalRanking: CurrentVIPRankingDto? = null,
    personalRankingLoading: Boolean = false,
    loading: Boolean = false,
    refreshing: Boolean = false,
    loadingMore: Boolean = false,
    hasMore: Boolean = false,
    loadMoreError: String? = null,
    errorMessage: String? = null,
    onRetry: () -> Unit = {},
    onRefresh: () -> Unit = {},
    onLoadMore: () -> Unit = {},
    onUserClick: (RankingUser) -> Unit = {},
    onShare: () -> Unit = {},
) {
    // Only the first three entries are used, however many are supplied.
    val top = topThree.take(3)
    // Collects the podium uids so the lower list can be checked against them.
    val topIds = top.mapTo(LinkedHashSet()) { it.uid }
    // For example, with podium uids 5, 9 and 2, an entry in others with uid 9 is dropped so that
    // user appears only once.
    val othersFiltered = others.filterNot { it.uid in topIds }
    // 当前用户的排名：有个人排名数据时以其经验值为准。
    val ranking = remember(currentUser, personalRanking, personalRankingLoading) {
        // With no current user the result is null, and the bottom bar is left empty.
        if (currentUser != null) {
            // The rank and the distance to the top ten stay null until personal data arrives,
            // while experience falls back to the user's own value.
            CurrentRanking(
                ranks = personalRanking?.rank,
                user = currentUser.copy(
                    experience = personalRanking?.experience ?: currentUser.experience,
                ),
                distanceToTopTen = personalRanking?.distanceToTopTen,
                distanceHint = personalRankingHint(personalRanking, personalRankingLoading),
            )
        } else {
            null
        }
    }
    // 分享窗口 + 轻提示状态。
    var shareVisible by remember { mutableStateOf(false) }
    // Holds the message shown as a tip; null hides it.
    var tip by remember { mutableStateOf<String?>(null) }
    val clipboard = LocalClipboardManager.current
    val scope = rememberCoroutineScope()
    RankingStatusBarEffect(true)
    // The share sheet and the tip are drawn after the scaffold inside this box, so they sit above
    // the page.
    Box(Modifier.fillMaxSize()) {
        AppPageScaffold(
            title = "珠宝尊享排行榜",
            pageName = "ranking",
            onBack = onBack,
            colors = AppTopBarDefaults.colors(RankingHeaderTop, Color.White, Color.White),
            brush = RankingNavBrush,
            topBarHeight = 44.dp,
            background = RankingBg,
            actions = {},
            layout = AppTopBarDefaults.immersive(44.dp, 24.dp, 40.dp, 24.dp).copy(
                titleFontSize = AppTypography.pageTitle.fontSize,
                titleLineHeight = AppTypography.pageTitle.lineHeight,
                titleFontWeight = FontWeight.Bold,
            ),
            bottomBar = {
                if (ranking != null) {
                    // The click passes the copied user whose experience may come from the personal
                    // ranking data.
                    MyRankingBar(ranking = ranking, onClick = { onUserClick(ranking.user) })
                }
            },
            contentWindowInsets = WindowInsets(0, 0, 0, 0),
            maxContentWidth = 390.dp,
            bars = AppPageSystemBars(
                containerColor = RankingStatusBar,
                contentColor = Color.White,
                topBarHeight = 44.dp,
                statusBarHeight = 34.dp,
            ),
        ) {
            // Loading is checked first, so it replaces the list even when data is already present.
            when {
                loading -> Box(Modifier.fillMaxSize(), Alignment.Center) {
                    AppLoadingIndicator(size = 36.dp)
                }
                // An error is shown only when both lists are empty, so a failure that leaves
                // earlier data in place keeps the list on screen.
                errorMessage != null && top.isEmpty() && othersFiltered.isEmpty() ->
                    ErrorState(message = errorMessage, onRetry = onRetry)
                top.isEmpty() && othersFiltered.isEmpty() ->
                    EmptyState(message = "今日暂无珠宝尊享排行榜数据")
                else -> {
                    Column(Modifier.fillMaxSize()) {
                        // The weight makes the pull-to-refresh area take all remaining height in
                        // the column.
                        RankingPullRefreshBox(
                            refreshing = refreshing,
                            onRefresh = onRefresh,
                            modifier = Modifier.weight(1f),
                        ) {
                            val listState = rememberLazyListState()
                            // 滚动接近底部才触发加载下一页，避免一打开榜单就盲目连拉。
                            val nearEnd by remember {
                                derivedStateOf {
                                    val info = listState.layoutInfo
                                    // Uses the index of the last visible item, or 0 when nothing
                                    // is laid out yet.
                                    val last = info.visibleItemsInfo.lastOrNull()?.index ?: 0
                                    // True when that index is within the last three item positions
                                    // of the list.
                                    last >= info.totalItemsCount - 3
                                }
                            }
                            // The effect reruns when any key changes, so a finished page
                            // (loadingMore back to false) while still near the end with hasMore
                            // requests the next page.
                            LaunchedEffect(nearEnd, hasMore, loadingMore) {
                                if (nearEnd && hasMore && !loadingMore) onLoadMore()
                            }
                            LazyColumn(
                                state = listState,
                                modifier = Modifier.fillMaxSize(),
                                contentPadding = PaddingValues(top = 8.dp, bottom = 28.dp),
                                verticalArrangement = Arrangement.spacedBy(10.dp),
                            ) {
                                // The podium is always the first item, even when the top list is
                                // empty and only other entries exist.
                                item {
                                    AppColumn(spacing = 18.dp) {
                                        AppPodium(
                                            top = top,
                                            onPodiumClick = { onUserClick(it) },
                                        )
                                    }
                                }
                                if (othersFiltered.isNotEmpty()) {
                                    // The whole filtered list is passed as one list item, not one
                                    // item per user.
                                    item { AppRankingList(others = othersFiltered, onUserClick = { onUserClick(it) }) }
                                }
                                // The footer item exists only while a page is loading or after a
                                // load-more error.
                                if (loadingMore || loadMoreError != null) {
                                    item { AppLoadMoreHint(loadingMore = loadingMore, hasMore = hasMore, error = loadMoreError) }
                                }
                            }
                        }
                    }
                }
            }
        }
        // 分享窗口（复制链接 / 微信分享）。
        AppShareBottomSheet(
            visible = shareVisible,
            content = rankingShareContent(),
            onCopy = { link -> clipboard.setText(AnnotatedString(link)) },
            onWeChatShare = { share ->
                scope.launch { tip = shareToWeChat(share) }
            },
            onDismiss = { shareVisible = false },
            onMessage = { tip = it },
        )
        // 轻提示（浮于其上，1.6 秒后自动消失）。
        tip?.let { t ->
            AppTip(message = t, modifier = Modifier.align(Alignment.Center))
            // Keyed on the message text, so a new message restarts the 1.6 second timer.
            LaunchedEffect(t) {
                delay(1600)
                // Clearing the tip removes it and ends this effect.
                tip = null
            }
        }
    }
}
