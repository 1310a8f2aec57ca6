/*
 * Shows the VIP ranking screen and defines the colours, gradients and text styles for its podium
 * and header. The public composable collects the ViewModel's UI state, requests the first load,
 * and forwards each state field to a RankingScreen overload that takes plain values. User actions
 * go back to the ViewModel as RankingEvent values.
 */
package com.garderex.userapp.feature.ranking

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.BlurredEdgeTreatment
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import coil3.compose.AsyncImage
import com.garderex.userapp.core.image.rememberCachedUrlImage
import com.garderex.userapp.core.ui.AppPageScaffold
import com.garderex.userapp.core.ui.AppPageSystemBars
import com.garderex.userapp.core.ui.AppShareBottomSheet
import com.garderex.userapp.core.ui.AppTip
import com.garderex.userapp.core.ui.AppTopBarDefaults
import com.garderex.userapp.core.ui.CommonEmptyState
import com.garderex.userapp.core.ui.CommonStatusContent
import com.garderex.userapp.core.ui.CommonStatusType
import com.garderex.userapp.core.ui.LocalCurrentUserId
import com.garderex.userapp.core.ui.inferCommonStatusType
import com.garderex.userapp.core.ui.theme.AppBorders
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppElevation
import com.garderex.userapp.core.ui.theme.AppShapes
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography
import com.garderex.userapp.core.util.displayLegacyNickname
import com.garderex.userapp.data.remote.dto.CurrentVIPRankingDto
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.painterResource
import userapp.shared.generated.resources.Res
import userapp.shared.generated.resources.live_default_avatar

// Colours, brushes and text styles used by the ranking podium and header.
private val RankingBg = AppColors.surfaceMuted
private val RankingGold = AppColors.actionGold
private val RankingDeepGold = AppColors.textGold
private val RankingDark = AppColors.textPrimary
/**
 * Passed as the first colour to the top-bar colours, behind white title and icons.
 */
private val RankingHeaderTop = Color(0xFF0F0E0A)
/**
 * Fills the system-bar area above the 44 dp top bar.
 */
private val RankingStatusBar = Color(0xFF12100B)
private val RankingNavBrush = Brush.verticalGradient(0f to Color(0xFF15110C), 1f to Color(0xFF1A140D))
/**
 * The gradient has three stops, and the middle one sits at 0.596 of the brush's height.
 */
private val RankingPodiumBrush = Brush.verticalGradient(
    0f to Color(0xFF1A140D),
    0.596f to Color(0xFF2B1E12),
    1f to Color(0xFF44321A),
)

/**
 * Each style copies its base typography and overrides only the fields named, so every other
 * attribute follows the theme.
 */
private val PodiumNameStyle = AppTypography.body.copy(
    fontSize = 13.sp,
    fontWeight = FontWeight.Bold,
    lineHeight = 16.sp,
)

private val PodiumLevelStyle = AppTypography.assistLabel.copy(
    fontSize = 9.sp,
    fontWeight = FontWeight.Medium,
    lineHeight = 11.sp,
)

/**
 * Unlike the other podium styles, this one keeps the base assistLabel font size.
 */
private val PodiumSecondaryStyle = AppTypography.assistLabel.copy(
    fontWeight = FontWeight.Medium,
    lineHeight = 13.sp,
)

private val PodiumRankStyle = AppTypography.bottomTabLabel.copy(
    fontWeight = FontWeight.Black,
)

@Composable
fun RankingScreen(
    viewModel: RankingViewModel,
    onBack: () -> Unit = {},
    onUserClick: (RankingUser) -> Unit = {},
    onShare: () -> Unit = {},
) {
    // Collection pauses while the lifecycle is below STARTED, so the screen does not take state
    // updates in the background.
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    // The Unit key makes this run once each time the screen enters composition, not on
    // recomposition.
    LaunchedEffect(Unit) { viewModel.sendEvent(RankingEvent.Load) }

    val currentUserId = LocalCurrentUserId.current
    // remember(viewModel) keeps the callback instances stable across recompositions. Retry and
    // refresh both send Refresh, so a retry after an error reloads from the start.
    RankingScreen(
        onBack = onBack,
        topThree = state.topThree,
        others = state.others,
        currentUserId = currentUserId,
        currentUser = state.currentUser,
        personalRanking = state.currentRank,
        personalRankingLoading = state.currentRankLoading,
        loading = state.loading,
        refreshing = state.refreshing,
        loadingMore = state.loadingMore,
        hasMore = state.hasMore,
        loadMoreError = state.loadMoreError,
        errorMessage = state.errorMessage,
        onRefresh = remember(viewModel) { { viewModel.sendEvent(RankingEvent.Refresh) } },
        onRetry = remember(viewModel) { { viewModel.sendEvent(RankingEvent.Refresh) } },
        onLoadMore = remember(viewModel) { { viewModel.sendEvent(RankingEvent.LoadMore) } },
        onUserClick = onUserClick,
        onShare = onShare,
    )
}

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
                rank = personalRanking?.rank,
                user = currentUser.copy(
                    experience = personalRanking?.experience ?: currentUser.experience,
                ),
                distanceToTopTen = personalRanking?.distanceToTopTen,
                hint = personalRankingHint(personalRanking, personalRankingLoading),
            )
        } else {
            null
        }
    }
    // 分享窗口 + 轻提示状态。
    var shareVisible by remember { mutableStateOf(false) }
    // Holds the message shown as a tip; null hides it.
    val tipState = remember { mutableStateOf<String?>(null) }
    var tip by tipState
    val clipboard = LocalClipboardManager.current
    val scope = rememberCoroutineScope()
    RankingStatusBarEffect(true)
    // The share sheet and the tip are drawn after the scaffold inside this box, so they sit above
    // the page.
    Box(Modifier.fillMaxSize()) {
        AppPageScaffold(
            title = "珠宝尊享排行榜",
            pagePath = "ranking",
            onBack = onBack,
            colors = AppTopBarDefaults.colors(RankingHeaderTop, Color.White, Color.White),
            backgroundBrush = RankingNavBrush,
            topBarHeight = 44.dp,
            containerColor = RankingBg,
            rightContent = {
                Text(
                    text = "分享",
                    color = Color.White,
                    style = AppTypography.body,
                    modifier = Modifier.noRippleClickable {
                        onShare()
                        shareVisible = true
                    },
                )
            },
            topBarLayout = AppTopBarDefaults.immersive(44.dp, 24.dp, 40.dp, 24.dp).copy(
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
            systemBars = AppPageSystemBars(
                statusBarColor = RankingStatusBar,
                minStatusBarHeight = 34.dp,
            ),
        ) {
            // Loading is checked first, so it replaces the list even when data is already present.
            when {
                loading -> Box(Modifier.fillMaxSize(), Alignment.Center) {
                    CircularProgressIndicator(Modifier.size(36.dp), color = RankingGold)
                }
                // An error is shown only when both lists are empty, so a failure that leaves
                // earlier data in place keeps the list on screen.
                errorMessage != null && top.isEmpty() && othersFiltered.isEmpty() ->
                    CommonStatusContent(inferCommonStatusType("", errorMessage), onAction = onRetry, description = errorMessage)
                top.isEmpty() && othersFiltered.isEmpty() ->
                    CommonEmptyState(description = "今日暂无珠宝尊享排行榜数据")
                else -> {
                    Column(Modifier.fillMaxSize()) {
                        // The weight makes the pull-to-refresh area take all remaining height in
                        // the column.
                        PullToRefreshBox(
                            isRefreshing = refreshing,
                            onRefresh = onRefresh,
                            modifier = Modifier.weight(1f),
                        ) {
                            val listState = rememberLazyListState()
                            // 滚动接近底部才触发加载下一页，避免一打开榜单就盲目连拉。
                            // Armed by the first scroll of the user's own.
                            val autoLoadArmed = remember { mutableStateOf(false) }
                            LaunchedEffect(listState) {
                                snapshotFlow { listState.isScrollInProgress }.collect(RankingListScrollCollector(autoLoadArmed))
                            }
                            val nearEnd by remember(loading, loadingMore, hasMore, loadMoreError) {
                                derivedStateOf {
                                    shouldLoadMoreRankings(listState, loading, loadingMore, hasMore, loadMoreError, autoLoadArmed)
                                }
                            }
                            // The effect reruns when the flag changes, so a finished page
                            // (loadingMore back to false) while still at the end requests the next page.
                            LaunchedEffect(nearEnd) {
                                if (nearEnd) onLoadMore()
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
                                    RankingPodium(topThree = top, onUserClick = { onUserClick(it) })
                                }
                                // The table of the others holds its rows in one item; its footer
                                // follows as the last item.
                                rankingListContent(
                                    users = othersFiltered,
                                    isLoading = loading,
                                    errorMessage = errorMessage,
                                    onRankingUserClick = onUserClick,
                                    isLoadingMore = loadingMore,
                                    loadMoreError = loadMoreError,
                                    onLoadMoreRetry = onLoadMore,
                                    hasMore = hasMore,
                                    onRetry = onRetry,
                                )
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
            onCopyText = { link -> clipboard.setText(AnnotatedString(link)) },
            onWeChatShare = { share ->
                scope.launch { shareRankingWebpage(share, tipState) }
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

// Podium with the top three users (second, first, third from left to right) and a title banner below.
@Composable
fun RankingPodium(topThree: List<RankingUser>, onUserClick: (RankingUser) -> Unit) {
    // The 255.dp minimum height keeps the header the same size even when topThree is empty.
    // background comes before padding in the chain, so the gradient also fills the padded margins.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 255.dp)
            .testTag("ranking_podium")
            .background(RankingPodiumBrush)
            .padding(start = AppSpacing.large, top = AppSpacing.large, end = AppSpacing.large, bottom = AppSpacing.section),
        verticalArrangement = Arrangement.spacedBy(AppSpacing.large),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Bottom alignment keeps the podium bases level, so the taller first-place column rises
        // above the other two. The three 110.dp columns plus two 10.dp gaps take 350.dp, and the
        // Row centres that group.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 170.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp, Alignment.CenterHorizontally),
            verticalAlignment = Alignment.Bottom,
        ) {
            // getOrNull stops a short list from throwing. With only one user, the second and third
            // slots receive null.
            PodiumItem(
                user = topThree.getOrNull(1),
                rank = 2,
                accent = Color(0xFFD1D6E0),
                avatarSize = 60.dp,
                modifier = Modifier
                    .width(110.dp)
                    .heightIn(min = 130.dp)
                    .testTag("ranking_top_2"),
                onClick = onUserClick,
            )
            // First place is 12.dp taller than the side columns, both in height (72 against 60)
            // and in minimum height (142 against 130).
            PodiumItem(
                user = topThree.getOrNull(0),
                rank = 1,
                accent = RankingGold,
                avatarSize = 72.dp,
                modifier = Modifier
                    .width(110.dp)
                    .heightIn(min = 142.dp)
                    .testTag("ranking_top_1"),
                onClick = onUserClick,
            )
            // Third place uses the same size as second place, so only the colour and the test tag
            // tell them apart.
            PodiumItem(
                user = topThree.getOrNull(2),
                rank = 3,
                accent = Color(0xFFCD7F32),
                avatarSize = 60.dp,
                modifier = Modifier
                    .width(110.dp)
                    .heightIn(min = 130.dp)
                    .testTag("ranking_top_3"),
                onClick = onUserClick,
            )
        }

        // The banner has a fixed 340.dp by 29.dp size. Its children are stacked, and the glow is
        // declared first so it is drawn behind the pill.
        Box(
            modifier = Modifier
                .width(340.dp)
                .height(29.dp),
        ) {
            // Blurred glow underneath the banner
            Box(
                modifier = Modifier
                    .align(Alignment.Center)
                    .offset(y = 8.dp)
                    .width(300.dp)
                    .height(10.dp)
                    .blur(radius = 16.dp, edgeTreatment = BlurredEdgeTreatment.Unbounded)
                    .background(Color(0x33FFD032), AppShapes.pill),
            )
            // shadow is applied before clip so the shadow is not cut off by the pill shape.
            // background and border use the same pill shape, so their edges line up.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .shadow(
                        elevation = AppElevation.floating,
                        shape = AppShapes.pill,
                        ambientColor = Color(0x33FFD032),
                        spotColor = Color(0x33FFD032),
                    )
                    .clip(AppShapes.pill)
                    .background(Color.White.copy(alpha = 0.08f))
                    .border(AppBorders.standard, Color.White.copy(alpha = 0.15f), AppShapes.pill),
                contentAlignment = Alignment.Center,
            ) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(AppSpacing.tiny),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // A diamond sits on each side of the title, and the Row spaces them evenly
                    // with tiny gaps.
                    RankingDiamond()
                    // maxLines = 1 keeps the title on a single line inside the 29.dp banner
                    // height.
                    Text(
                        text = "\u6c34\u8d1d\u642c\u8fd0\u5de5\u5c0a\u4eab\u6392\u884c\u699c",
                        color = RankingDeepGold,
                        fontWeight = FontWeight.Medium,
                        maxLines = 1,
                        style = PodiumSecondaryStyle,
                    )
                    RankingDiamond()
                }
            }
        }
    }
}

// Podium entry: the avatar, the rank badge, and the name, level and experience texts.
@Composable
private fun PodiumItem(
    user: RankingUser?,
    rank: Int,
    accent: Color,
    avatarSize: Dp,
    modifier: Modifier,
    onClick: (RankingUser) -> Unit,
) {
    // The density is needed to turn the rank style's sp line height into dp for the badge height.
    val density = LocalDensity.current
    // The badge fits the rank text's line height, but is never shorter than 16dp.
    val badgeHeight = with(density) {
        PodiumRankStyle.lineHeight.toDp() + AppSpacing.tiny
    }.coerceAtLeast(16.dp)
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Bottom,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // An empty slot still takes vertical space. Its placeholder is 12dp taller for rank 1 than
        // for the other ranks.
        if (user == null) {
            Spacer(Modifier.height(if (rank == 1) 142.dp else 130.dp))
        } else {
            // offset only moves the badge where it is drawn, not its size in layout, so this box
            // reserves avatarSize + badgeHeight itself. For example, a 64dp avatar and a 20dp
            // badge give an 84dp box, with the badge top at 64dp minus AppSpacing.small.
            Box(
                modifier = Modifier
                    .height(avatarSize + badgeHeight)
                    .fillMaxWidth(),
                contentAlignment = Alignment.TopStart,
            ) {
                Avatar(
                    url = user.avatar,
                    size = avatarSize,
                    borderColor = accent,
                    onClick = { onClick(user) },
                    modifier = Modifier
                        .align(Alignment.TopCenter)
                        .testTag("ranking_podium_avatar_$rank"),
                )
                // The badge overlaps the avatar's bottom by AppSpacing.small. The 23dp minimum
                // width keeps short rank numbers looking like a pill. Clip and background come
                // before padding, so the padding is filled with the accent color.
                Box(
                    modifier = Modifier
                        .widthIn(min = 23.dp)
                        .height(badgeHeight)
                        .align(Alignment.TopCenter)
                        .offset(y = avatarSize - AppSpacing.small)
                        .clip(AppShapes.pill)
                        .background(accent)
                        .testTag("ranking_podium_badge_$rank")
                        .padding(horizontal = AppSpacing.small),
                    contentAlignment = Alignment.Center,
                ) {
                    // Rank 1 gets dark text on its accent; every other rank gets white.
                    Text(
                        text = rank.toString(),
                        color = if (rank == 1) RankingDark else Color.White,
                        maxLines = 1,
                        style = PodiumRankStyle,
                    )
                }
            }
            Spacer(Modifier.height(AppSpacing.small))
            // The nickname goes through displayLegacyNickname first. If the result is blank, a
            // label built from the uid is shown instead, so the name line is never empty.
            val displayName = user.nickname.displayLegacyNickname().ifBlank { "用户${user.uid}" }
            Text(
                text = displayName,
                color = Color(0xFFFFFDF0),
                textAlign = TextAlign.Center,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = PodiumNameStyle,
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("ranking_podium_name_$rank"),
            )
            Spacer(Modifier.height(AppSpacing.micro))
            // The chip is clipped before its translucent fill, and its border uses the same tag
            // shape, so the fill and the outline match.
            Text(
                text = "Lv.${user.level}",
                color = RankingGold,
                style = PodiumLevelStyle,
                modifier = Modifier
                    .heightIn(min = 13.dp)
                    .clip(AppShapes.tag)
                    .background(Color.White.copy(alpha = 0.1f))
                    .border(AppBorders.standard, Color.White.copy(alpha = 0.15f), AppShapes.tag)
                    .padding(horizontal = AppSpacing.compact, vertical = AppSpacing.hairline)
            )
            Spacer(Modifier.height(AppSpacing.micro))
            // The experience value is turned into text by formatNumber before it is shown.
            Text(
                text = formatNumber(user.experience),
                color = RankingDeepGold.copy(alpha = 0.9f),
                style = PodiumSecondaryStyle,
                modifier = Modifier.testTag("ranking_podium_value_$rank"),
            )
        }
    }
}

/**
 * Draws a four-pointed star: the tips touch the edge midpoints, and the inner corners sit 0.16 of
 * the shorter side from the center. On a 10×10 pixel canvas the radius is 1.6, so the path runs
 * (5,0) → (6.6,3.4) → (10,5), and so on around.
 */
@Composable
private fun RankingDiamond() {
    Canvas(modifier = Modifier.size(10.dp)) {
        val centerX = size.width / 2f
        val centerY = size.height / 2f
        val radius = size.minDimension * 0.16f
        val diamond = Path().apply {
            moveTo(centerX, 0f)
            lineTo(centerX + radius, centerY - radius)
            lineTo(size.width, centerY)
            lineTo(centerX + radius, centerY + radius)
            lineTo(centerX, size.height)
            lineTo(centerX - radius, centerY + radius)
            lineTo(0f, centerY)
            lineTo(centerX - radius, centerY - radius)
            close()
        }
        drawPath(diamond, RankingDeepGold)
    }
}

// Decides whether the next page should be loaded once the list nears its end.
private fun shouldLoadMoreRankings(
    listState: LazyListState,
    isLoading: Boolean,
    isLoadingMore: Boolean,
    hasMore: Boolean,
    loadMoreError: String?,
    autoLoadArmed: MutableState<Boolean>
): Boolean {
    // The armed flag is only read here. Whoever owns this state is the one who sets or resets it.
    val armed = autoLoadArmed.value
    val canScrollBackward = listState.canScrollBackward
    val hasLoadMoreError = loadMoreError != null
    // With no visible items, lastOrNull gives null and the index falls back to -1. An empty layout
    // therefore reports index -1 against totalItemsCount 0.
    val lastVisible = listState.layoutInfo.visibleItemsInfo.lastOrNull()
    return shouldAutoLoadRankingList(
        armed,
        canScrollBackward,
        hasMore,
        isLoading,
        isLoadingMore,
        hasLoadMoreError,
        lastVisible?.index ?: -1,
        listState.layoutInfo.totalItemsCount
    )
}

// Lays out the ranking table with its footer, or the loading, error or empty item.
private fun LazyListScope.rankingListContent(
    users: List<RankingUser>,
    isLoading: Boolean,
    errorMessage: String?,
    onRankingUserClick: (RankingUser) -> Unit,
    isLoadingMore: Boolean,
    loadMoreError: String?,
    onLoadMoreRetry: () -> Unit,
    hasMore: Boolean,
    onRetry: () -> Unit
) {
    // Loaded rows take priority over everything else. While users is non-empty, isLoading and
    // errorMessage are ignored, so a refresh or a failure does not hide the table already shown.
    if (users.isNotEmpty()) {
        item {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .shadow(
                        elevation = AppElevation.medium,
                        shape = AppShapes.largeCard,
                        ambientColor = Color.Black.copy(alpha = 0.02f),
                        spotColor = Color.Black.copy(alpha = 0.02f)
                    )
                    .clip(AppShapes.largeCard)
                    .border(AppBorders.standard, Color.Black.copy(alpha = 0.02f), AppShapes.largeCard)
            ) {
                // The header sits above the rows. Index 0 becomes rank 4 and index 2 becomes rank
                // 6. The third argument is true for odd indices, so ranks 5, 7 and so on get the
                // alternate flag.
                RankingTableHeader()
                // Rows in this table start at rank 4.
                users.forEachIndexed { index, user ->
                    RankingRow(index + 4, user, index % 2 == 1, onRankingUserClick)
                }
            }
        }
        // The footer item is always added, with a minimum height of 46dp. It is added even when it
        // shows nothing, which happens when more pages remain and nothing is loading or failed.
        item {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 46.dp),
                contentAlignment = Alignment.Center
            ) {
                // Checked in a fixed order: the progress spinner wins over the error line, and the
                // error line wins over the end marker.
                if (isLoadingMore) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(18.dp),
                        color = RankingGold,
                        strokeWidth = AppBorders.progress
                    )
                } else if (loadMoreError != null) {
                    // Shows the error text with a fixed suffix appended. The whole full-width line
                    // is tappable and calls onLoadMoreRetry without a ripple.
                    Text(
                        text = loadMoreError + "\uff0c\u70b9\u51fb\u91cd\u8bd5",
                        modifier = Modifier
                            .fillMaxWidth()
                            .noRippleClickable(onLoadMoreRetry),
                        color = AppColors.textHint,
                        style = AppTypography.hint,
                        textAlign = TextAlign.Center
                    )
                } else if (!hasMore) {
                    // Reached only when no page is loading and none has failed.
                    Text(
                        text = "\u6ca1\u6709\u66f4\u591a\u4e86",
                        color = AppColors.textHint,
                        style = AppTypography.hint,
                        textAlign = TextAlign.Center
                    )
                }
            }
        }
    } else if (isLoading) {
        // With no rows, the first-load spinner takes precedence over the error message, and the
        // error message over the empty state.
        item { StatusText("加载中...", Modifier.testTag("ranking_loading")) }
    } else if (errorMessage != null) {
        // Uses onRetry for the whole list, kept apart from the footer's onLoadMoreRetry.
        item { rankingListErrorItem(errorMessage, onRetry) }
    } else {
        // Reached when there are no users, nothing is loading and there is no error.
        item { StatusText("暂无数据", Modifier.fillParentMaxSize().testTag("ranking_empty")) }
    }
}

// Full-size error item of the ranking list; tapping it invokes onRetry.
@Composable
private fun LazyItemScope.rankingListErrorItem(message: String, onRetry: () -> Unit) {
    StatusText(
        message,
        Modifier
            .fillParentMaxSize()
            .testTag("ranking_error")
            .noRippleClickable(onRetry)
    )
}

@Composable
private fun RankingTableHeader() {
    // SpaceBetween pins the rank and member label to the left edge and the growth-value label to
    // the right edge, matching the columns of the rows below.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 33.dp)
            .background(Color(0xFFFAF8F4))
            .padding(horizontal = AppSpacing.large),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text("名次 & 会员信息", color = AppColors.textSecondary, fontWeight = FontWeight.Medium, style = AppTypography.assistLabel)
        Text("成长值", color = RankingDeepGold, fontWeight = FontWeight.Medium, style = AppTypography.assistLabel)
    }
}

// One row of the ranking list; the first six ranks get a gold badge.
@Composable
private fun RankingRow(
    rank: Int,
    user: RankingUser,
    alternate: Boolean,
    onClick: (RankingUser) -> Unit
) {
    // The caller sets alternate to stripe the rows. The test tag includes uid, so each user's row
    // can be found on its own in UI tests.
    Row(
        modifier = Modifier.Companion.fillMaxWidth()
            .heightIn(min = 68.dp)
            .background(if (alternate) Color(0xFFFAF8F4) else Color.Companion.White)
            .testTag("ranking_row_${user.uid}")
            .noRippleClickable { onClick(user) }
            .padding(horizontal = AppSpacing.large),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Companion.CenterVertically
    ) {
        // The 24dp minimums keep a one-digit badge square, and a wider number such as 128 lets the
        // box grow. Rank 3 gets a 10% gold fill, while rank 7 gets a transparent one.
        Box(
            modifier = Modifier.Companion
                .widthIn(min = 24.dp)
                .heightIn(min = 24.dp)
                .clip(AppShapes.card)
                .background(
                    if (rank <= 6) RankingGold.copy(alpha = 0.10f) else Color.Companion.Transparent
                ),
            contentAlignment = Alignment.Companion.Center
        ) {
            // With softWrap off and one line, a multi-digit rank cannot break across lines inside
            // the small badge.
            Text(
                text = "$rank",
                color = if (rank <= 6) RankingDeepGold else AppColors.textSecondary,
                fontWeight = FontWeight.Companion.Bold,
                style = AppTypography.body,
                softWrap = false,
                maxLines = 1
            )
        }
        Spacer(modifier = Modifier.Companion.width(AppSpacing.medium))
        // Tapping the avatar calls the same onClick with the same user as tapping the row.
        Avatar(
            url = user.avatar,
            size = 40.dp,
            borderColor = Color.Companion.Transparent,
            onClick = { onClick(user) }
        )
        Spacer(modifier = Modifier.Companion.width(AppSpacing.medium))
        // The fixed 130dp width keeps the experience column in line across rows, whatever the
        // length of the name.
        Column(
            modifier = Modifier.Companion.width(130.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Companion.Start
        ) {
            // If the nickname is blank after displayLegacyNickname, the uid is shown instead, so
            // uid 42 reads 用户42. Long names end in an ellipsis.
            Text(
                text = user.nickname.displayLegacyNickname().ifBlank { "用户${user.uid}" },
                color = RankingDark,
                fontWeight = FontWeight.Companion.Bold,
                style = AppTypography.body,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
            Spacer(modifier = Modifier.Companion.height(AppSpacing.tiny))
            // Level 5 shows as Lv.5 in a small rounded tag.
            Text(
                text = "Lv.${user.level}",
                color = RankingDeepGold,
                fontWeight = FontWeight.Companion.Bold,
                modifier = Modifier.Companion
                    .heightIn(min = 13.dp)
                    .clip(AppShapes.tag)
                    .background(Color(0xFFFFF8E1))
                    .padding(horizontal = AppSpacing.compact),
                style = AppTypography.assistLabel
            )
        }
        // The weighted spacer takes all the width left over, which pushes the experience text to
        // the end of the row.
        Spacer(modifier = Modifier.Companion.weight(1f))
        // maxLines 1 keeps the formatted experience value on a single line.
        Text(
            text = formatNumber(user.experience),
            color = RankingDark,
            fontWeight = FontWeight.Companion.Bold,
            style = AppTypography.body,
            maxLines = 1
        )
    }
}

/**
 * Takes everything it shows from ranking.user, plus ranking.rank and ranking.hint; a null rank or
 * hint still produces a complete row.
 */
@Composable
private fun MyRankingBar(
    ranking: CurrentRanking,
    onClick: () -> Unit
) {
    // Modifier order matters here: shadow comes before background so the shadow draws around the
    // surface. Padding comes last, so it is inner spacing and does not shrink the area that
    // noRippleClickable covers.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 68.dp)
            .shadow(AppElevation.floating, ambientColor = Color(0x1FFFD032), spotColor = Color(0x1FFFD032))
            .background(AppColors.surface)
            .border(AppBorders.standard, RankingGold.copy(alpha = 0.3f))
            .testTag("ranking_my_ranking")
            .noRippleClickable(onClick = onClick)
            .padding(horizontal = AppSpacing.large),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A null rank shows "--". The 24dp minimum width keeps short ranks aligned, and
        // softWrap=false with maxLines=1 lets a longer rank such as "1024" widen the cell instead
        // of wrapping.
        Text(
            text = ranking.rank?.toString() ?: "--",
            modifier = Modifier.widthIn(min = 24.dp),
            style = AppTypography.body,
            color = RankingDark,
            fontWeight = FontWeight.Black,
            softWrap = false,
            maxLines = 1
        )
        Spacer(modifier = Modifier.width(AppSpacing.medium))
        // The avatar gets the same onClick as the row, so tapping it behaves like tapping anywhere
        // else.
        Avatar(ranking.user.avatar, 42.dp, Color.Transparent, onClick = onClick)
        Spacer(modifier = Modifier.width(AppSpacing.medium))
        // weight(1f) gives this column all the width left between the avatar and the experience
        // column, pushing the experience to the far end.
        Column(modifier = Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The name has weight(1f) inside the inner Row, so a long nickname is ellipsized
                // while the "ME" tag keeps its full width.
                Text(
                    // Fall back to a uid-based name when the nickname is blank
                    text = ranking.user.nickname.displayLegacyNickname().ifBlank { "用户${ranking.user.uid}" },
                    style = AppTypography.body,
                    color = RankingDark,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f)
                )
                Spacer(modifier = Modifier.width(AppSpacing.compact))
                Box(
                    modifier = Modifier
                        .heightIn(min = 12.dp)
                        .clip(AppShapes.tag)
                        .background(Color(0xFFE5E5E5))
                        .padding(horizontal = AppSpacing.compact),
                    contentAlignment = Alignment.Center
                ) {
                    Text("ME", style = AppTypography.assistLabel, color = AppColors.textSecondary, fontWeight = FontWeight.Bold)
                }
            }
            Spacer(modifier = Modifier.height(AppSpacing.micro))
            // The level label is drawn as a small tag; only the number comes from data, for
            // example level 7 shows "Lv.7".
            Text(
                "Lv.${ranking.user.level}",
                modifier = Modifier
                    .heightIn(min = 13.dp)
                    .clip(AppShapes.tag)
                    .background(Color(0xFFFFF8E1))
                    .padding(horizontal = AppSpacing.compact),
                style = AppTypography.assistLabel,
                color = RankingDeepGold,
                fontWeight = FontWeight.Bold
            )
        }
        Spacer(modifier = Modifier.width(AppSpacing.small))
        Column(horizontalAlignment = Alignment.End) {
            // The experience is passed through formatNumber before display and sits right-aligned
            // above the hint.
            Text(
                formatNumber(ranking.user.experience),
                color = RankingDark,
                fontWeight = FontWeight.Bold,
                style = AppTypography.sectionTitle
            )
            (ranking.hint ?: "排名暂不可用")?.let {
                // This line always renders, because the elvis supplies fallback text when hint is
                // null. Keeping the spacer inside the block means the gap appears only together
                // with the text.
                Spacer(modifier = Modifier.height(AppSpacing.micro))
                Text(it, style = AppTypography.assistLabel, color = AppColors.textSecondary, maxLines = 1)
            }
        }
    }
}

@Composable
private fun Avatar(
    url: String,
    size: Dp,
    borderColor: Color,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // The image is clipped before the grey background is applied, so the fill is also circular.
    // Passing Color.Transparent means no 3dp ring is drawn at all.
    val avatarModifier = modifier
        .size(size)
        .clip(AppShapes.circle)
        .background(Color(0xFFE9E9E9))
        .then(
            if (borderColor != Color.Transparent) Modifier.border(3.dp, borderColor, AppShapes.circle)
            else Modifier
        )
        .noRippleClickable(onClick)
    // The same default avatar drawable is used as placeholder, error and fallback, so the circle
    // shows it while loading, on failure and when the model is null.
    AsyncImage(
        model = rememberCachedUrlImage(url),
        contentDescription = null,
        modifier = avatarModifier,
        placeholder = painterResource(Res.drawable.live_default_avatar),
        error = painterResource(Res.drawable.live_default_avatar),
        fallback = painterResource(Res.drawable.live_default_avatar),
        contentScale = ContentScale.Crop,
    )
}

@Composable
private fun StatusText(
    s: String,
    modifier: Modifier = Modifier,
) {
    // Only the exact loading string gets a plain hint text with 40dp top padding; every other
    // string is shown through CommonStatusContent.
    when (s) {
        "加载中..." -> Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 40.dp)
                .then(modifier),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = s,
                style = AppTypography.body,
                color = AppColors.textHint,
            )
        }

        else -> {
            // The no-data string is fixed to EMPTY; any other string goes to inferCommonStatusType
            // with an empty first argument and itself as the second.
            val statusType = when (s) {
                "暂无数据" -> CommonStatusType.EMPTY
                else -> inferCommonStatusType("", s)
            }
            CommonStatusContent(
                type = statusType,
                modifier = modifier
                    .fillMaxWidth()
                    .padding(vertical = AppSpacing.section),
                title = when (s) {
                    "暂无数据" -> s
                    else -> null
                },
                description = when (s) {
                    "暂无数据" -> "这里暂时没有排行榜记录"
                    else -> s
                },
            )
        }
    }
}

fun resolveCurrentRanking(
    topThree: List<RankingUser>,
    others: List<RankingUser>,
    currentUserId: Long?,
    currentUser: RankingUser? = null,
): CurrentRanking? {
    // currentUser's uid wins if it is positive, then currentUserId if positive; a zero, negative
    // or null id on both sides yields null.
    val currentUid = currentUser?.uid?.takeIf { it > 0L } ?: currentUserId?.takeIf { it > 0L } ?: return null
    val topThreeIndex = topThree.indexOfFirst { it.uid == currentUid }
    if (topThreeIndex >= 0) {
        // Ranks follow list order, so index 0 is rank 1; a top-three user is already in the top
        // ten, so the gap is 0.
        return CurrentRanking(
            rank = topThreeIndex + 1,
            user = topThree[topThreeIndex],
            distanceToTopTen = 0L,
        )
    }
    val otherIndex = others.indexOfFirst { it.uid == currentUid }
    if (otherIndex >= 0) {
        // others starts at rank 4, so index 6 holds rank 10.
        val absoluteRank = otherIndex + 4
        // The gap is computed only for ranks above 10 and only when others has at least 7 entries.
        // Example: rank 10 has 500 experience and the user at index 9 (rank 13) has 320, so the
        // gap is 180. The coerceAtLeast call keeps it from going negative.
        val topTenExperience = others.getOrNull(6)?.experience
        val distanceToTopTen = if (absoluteRank > 10 && topTenExperience != null) {
            (topTenExperience - others[otherIndex].experience).coerceAtLeast(0L)
        } else {
            // Ranks 4 to 10 are already inside the top ten.
            0L
        }
        return CurrentRanking(
            rank = absoluteRank,
            user = others[otherIndex],
            distanceToTopTen = distanceToTopTen,
        )
    }
    // A user found in neither list gets rank and gap null, but only if currentUser was supplied
    // and its uid is the resolved one; otherwise the result is null.
    return currentUser
        ?.takeIf { it.uid == currentUid }
        ?.let { currentUser ->
            CurrentRanking(
                rank = null,
                user = currentUser,
                distanceToTopTen = null,
            )
        }
}
