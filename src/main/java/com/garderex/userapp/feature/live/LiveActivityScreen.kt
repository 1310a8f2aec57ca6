/*
 * Renders a live-streaming activity page for one user: a header with cover, avatar, nickname and
 * an optional follow toggle, a card for reserving a reminder about the next broadcast, and past
 * broadcasts grouped by month. LiveActivityScreen reads LiveActivityState from the view model's
 * uiState flow and sends every user action back as a LiveActivityEvent (Init, Refresh,
 * ToggleFollow, ReserveReminder, Retry). One-off LiveActivityEffect messages arrive on a separate
 * effect flow and are shown in a snackbar. The private composables below take only plain values
 * and callbacks, so LiveActivityScreen is the only place that touches the view model. Opening a
 * past broadcast is handed to the caller through onOpenRoom, with the room id and session id.
 */
package com.garderex.userapp.feature.live

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import coil3.compose.AsyncImage
import com.garderex.userapp.core.ui.AppSnackbarHost
import com.garderex.userapp.core.ui.theme.AppBorders
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppElevation
import com.garderex.userapp.core.ui.theme.AppShapes
import com.garderex.userapp.core.ui.theme.AppSizes
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography
import com.garderex.userapp.domain.model.LiveRoom
import com.garderex.userapp.domain.model.showUserFollowAction
import org.jetbrains.compose.resources.painterResource
import userapp.shared.generated.resources.Res
import userapp.shared.generated.resources.figma_mine_back_vector
import userapp.shared.generated.resources.figma_mine_profile_header
import userapp.shared.generated.resources.figma_mine_profile_video_vector
import userapp.shared.generated.resources.live_default_avatar

/**
 * Screen palette: text and gold reuse theme colours, while the greys are defined only for this
 * page.
 */
private val ActivityPage = Color(0xFFF5F5F5)
private val ActivityText = AppColors.textPrimary
private val ActivityMuted = Color(0xFF999999)
private val ActivityGold = AppColors.actionGold
private val ActivityDivider = Color(0xFFE6E6E6)

/**
 * Entry composable for the page. userId selects whose activity is loaded. showFollowButton can
 * only hide the follow button, because the state must also allow it. onOpenRoom does nothing
 * unless the caller supplies it.
 */
@Composable
fun LiveActivityScreen(viewModel: LiveActivityViewModel, userId: Long, showFollowButton: Boolean = true, onBack: () -> Unit, onOpenRoom: (Long, Long) -> Unit = { _, _ -> }) {
    LiveActivityStatusBarEffect(true)
    // Recomposes on every new state, and stops collecting while the lifecycle is below STARTED.
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    val snackbarHostState = remember { SnackbarHostState() }
    // Keyed on userId, so Init is sent on first composition and again only when a different userId
    // is passed. Recomposing with the same id does not resend it.
    LaunchedEffect(userId) { viewModel.sendEvent(LiveActivityEvent.Init(userId)) }
    // Keyed on the view model, so one collector runs for as long as this screen shows that view
    // model. showSnackbar suspends until the message is dismissed or times out, so the next effect
    // is not handled until then.
    LaunchedEffect(viewModel) {
        viewModel.effect.collect { effect ->
            when (effect) {
                is LiveActivityEffect.ShowToast -> snackbarHostState.showSnackbar(effect.message)
            }
        }
    }

    // The outer Box lets the snackbar host float over the refreshable list instead of taking a
    // place in it.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(ActivityPage),
    ) {
        // The indicator follows state.refreshing, so it stays visible until the view model clears
        // that flag. Pulling only sends Refresh.
        PullToRefreshBox(
            isRefreshing = state.refreshing,
            onRefresh = { viewModel.sendEvent(LiveActivityEvent.Refresh) },
            modifier = Modifier.fillMaxSize(),
        ) {
            // Three fixed items with stable keys. All review months render inside one item, so
            // they are not laid out lazily one by one.
            LazyColumn(modifier = Modifier.fillMaxSize()) {
                item("live_activity_header") {
                    // The button needs both the caller's flag and showUserFollowAction's verdict
                    // on the viewer id and the page's user id. If either says no, the header shows
                    // no button at all.
                    val showFollow = showFollowButton && showUserFollowAction(state.currentUserId, state.userId)
                    LiveActivityHeader(state = state, showFollowButton = showFollow, onBack = onBack, onFollow = { viewModel.sendEvent(LiveActivityEvent.ToggleFollow) })
                }
                item("live_activity_preview") {
                    // featuredRoom may be null; the card then shows generic reminder text, but the
                    // reserve button still sends ReserveReminder.
                    LivePreviewSection(room = state.featuredRoom, onReserve = { viewModel.sendEvent(LiveActivityEvent.ReserveReminder) })
                }
                item("live_activity_reviews") {
                    // All status flags are passed together, and LiveReviewSection decides which
                    // one wins when several are set.
                    LiveReviewSection(
                        list = state.reviewMonths,
                        loadFailed = state.loadFailed,
                        loading = state.loading,
                        unavailable = state.unavailable,
                        onRetry = { viewModel.sendEvent(LiveActivityEvent.Retry) },
                        onOpenRoom = onOpenRoom,
                    )
                }
            }
        }
        AppSnackbarHost(
            hostState = snackbarHostState,
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(AppSpacing.large),
        )
    }
}

/**
 * Fixed-height header. Its children stack in order: cover image first, then a dark scrim, then the
 * control row on top.
 */
@Composable
private fun LiveActivityHeader(
    state: LiveActivityState,
    showFollowButton: Boolean,
    onBack: () -> Unit,
    onFollow: () -> Unit,
) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(96.dp)
            .clip(RectangleShape),
    ) {
        // A blank URL never reaches the image loader; the bundled header drawable is shown
        // instead.
        if (state.headerCoverUrl.isNotBlank()) {
            AsyncImage(
                model = state.headerCoverUrl,
                contentDescription = null,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(140.dp),
                contentScale = ContentScale.Crop,
            )
        } else {
            Image(
                painter = painterResource(Res.drawable.figma_mine_profile_header),
                contentDescription = null,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(140.dp),
                contentScale = ContentScale.Crop,
            )
        }
        // A 55% black layer over any cover keeps the white icons and text readable.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(140.dp)
                .background(Color.Black.copy(alpha = 0.55f)),
        )
        // Pinned to the bottom of the header. The padding leaves the row's content in the lower
        // part of its 56dp height.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(56.dp)
                .align(Alignment.BottomCenter)
                .padding(
                    start = AppSpacing.large,
                    top = AppSpacing.small,
                    end = AppSpacing.large,
                    bottom = AppSpacing.medium,
                ),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A 24dp tap target with no ripple, since indication is null. The interaction source
            // is remembered so the same instance survives recomposition.
            Box(
                modifier = Modifier
                    .size(24.dp)
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                        onClick = onBack,
                    ),
                contentAlignment = Alignment.Center,
            ) {
                Image(
                    painter = painterResource(Res.drawable.figma_mine_back_vector),
                    contentDescription = "返回",
                    modifier = Modifier.size(24.dp),
                    colorFilter = ColorFilter.tint(Color.White),
                )
            }
            Spacer(Modifier.width(AppSpacing.medium))
            // Background and clip both use the circle shape, so the tan fill shows as a round
            // backdrop behind the avatar.
            Box(
                modifier = Modifier
                    .size(36.dp)
                    .background(Color(0xFFE8D5A3), AppShapes.circle)
                    .clip(AppShapes.circle),
                contentAlignment = Alignment.Center,
            ) {
                // A null avatarUrl, either because there is no profile or no URL, shows the
                // fallback drawable. A failed load shows the same drawable through error.
                AsyncImage(
                    model = state.profile?.avatarUrl,
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                    error = painterResource(Res.drawable.live_default_avatar),
                    fallback = painterResource(Res.drawable.live_default_avatar),
                )
            }
            Spacer(Modifier.width(AppSpacing.small))
            Text(
                text = state.profile?.nickname?.takeIf { it.isNotBlank() } ?: "主播",
                modifier = Modifier.weight(1f),
                style = AppTypography.body,
                color = Color.White,
                fontWeight = FontWeight.Medium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            if (showFollowButton) {
                Spacer(Modifier.width(AppSpacing.small))
                // Clicks are disabled while followLoading is true, so a second ToggleFollow cannot
                // be sent until the first one has finished.
                Box(
                    modifier = Modifier
                        .width(60.dp)
                        .heightIn(min = 31.dp)
                        .background(Color.White.copy(alpha = 0.15f), AppShapes.pill)
                        .border(AppBorders.standard, Color.White.copy(alpha = 0.5f), AppShapes.pill)
                        .clickable(enabled = !state.followLoading, onClick = onFollow),
                    contentAlignment = Alignment.Center,
                ) {
                    // A spinner replaces the label while the follow request is pending.
                    if (state.followLoading) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(14.dp),
                            color = Color.White,
                            strokeWidth = AppBorders.progressThin,
                        )
                    } else {
                        Text(
                            text = if (state.socialCount.followMark) "已关注" else "关注",
                            color = Color.White,
                            style = AppTypography.body,
                            fontWeight = FontWeight.Medium,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Card inviting the user to reserve a reminder for the next broadcast. A null room is shown with
 * placeholder texts, not hidden.
 */
@Composable
private fun LivePreviewSection(room: LiveRoom?, onReserve: () -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 113.dp)
            .padding(
                start = AppSpacing.large,
                top = AppSpacing.large,
                end = AppSpacing.large,
            ),
        verticalArrangement = Arrangement.Top,
    ) {
        // The preview title uses a bundled video drawable; the review title uses the drawn play
        // icon.
        SectionTitle(title = "直播预告", video = true)
        Spacer(Modifier.height(AppSpacing.small))
        // The shadow comes before the background, so it is cast in the same large-card shape
        // behind the white surface.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 68.dp)
                .shadow(
                    elevation = AppElevation.floating,
                    shape = AppShapes.largeCard,
                    ambientColor = Color.Black.copy(alpha = 0.04f),
                )
                .background(AppColors.surface, AppShapes.largeCard)
                .padding(horizontal = AppSpacing.large),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(AppSpacing.tiny),
            ) {
                Text(
                    text = room?.title?.takeIf { it.isNotBlank() } ?: "下次开播提醒我",
                    style = AppTypography.sectionTitle.merge(liveActivityCompactTextStyle()),
                    color = ActivityText,
                    fontWeight = FontWeight.Medium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Text(
                    text = if (room == null) "下一次直播时你将收到提醒" else "开播时将通过消息通知你",
                    style = AppTypography.hint.merge(liveActivityCompactTextStyle()),
                    color = ActivityMuted,
                    fontWeight = FontWeight.Normal,
                    maxLines = 1,
                )
            }
            // Always enabled and marked as a button for accessibility; this section shows no
            // loading or reserved state.
            Box(
                modifier = Modifier
                    .width(64.dp)
                    .heightIn(min = 31.dp)
                    .background(ActivityGold, AppShapes.pill)
                    .clickable(role = Role.Button, onClick = onReserve),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = "预约",
                    style = AppTypography.body,
                    color = ActivityText,
                    fontWeight = FontWeight.Medium,
                )
            }
        }
    }
}

/**
 * Shows past broadcasts by month, or exactly one status view: spinner, failure, unavailable or
 * empty.
 */
@Composable
private fun LiveReviewSection(
    list: List<LiveActivityMonth>,
    loadFailed: Boolean,
    loading: Boolean,
    unavailable: Boolean,
    onRetry: () -> Unit,
    onOpenRoom: (Long, Long) -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(
                start = AppSpacing.large,
                top = AppSpacing.large,
                end = AppSpacing.large,
                bottom = AppSpacing.spacious,
            ),
        verticalArrangement = Arrangement.Top,
    ) {
        SectionTitle(title = "直播回顾", video = false)
        Spacer(Modifier.height(AppSpacing.small))
        // The order of branches matters. The spinner shows only when loading and there is nothing
        // to show yet, so a refresh keeps existing months on screen. For example, loading=true
        // with two months and loadFailed=false falls through to else. Failure outranks
        // unavailable, which outranks empty.
        when {
            loading && list.isEmpty() -> Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(120.dp),
                contentAlignment = Alignment.Center,
            ) {
                CircularProgressIndicator(
                    modifier = Modifier.size(AppSizes.progress),
                    color = ActivityGold,
                    strokeWidth = AppBorders.progress,
                )
            }

            // Only the failure card is tappable, and it sends Retry.
            loadFailed -> ReviewStatusCard(text = "加载失败，点击重试", onClick = onRetry)
            unavailable -> ReviewStatusCard(text = "该功能正在加紧建设中", onClick = null)
            list.isEmpty() -> ReviewStatusCard(text = "暂无直播回顾", onClick = null)
            else -> list.forEachIndexed { index, month ->
                Text(
                    text = month.label,
                    style = AppTypography.body,
                    color = ActivityMuted,
                    fontWeight = FontWeight.Normal,
                )
                Spacer(Modifier.height(AppSpacing.small))
                // Each month's records share one card. The clip makes the row ripples follow the
                // rounded corners.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .shadow(
                            elevation = AppElevation.floating,
                            shape = AppShapes.largeCard,
                            ambientColor = Color.Black.copy(alpha = 0.04f),
                        )
                        .background(AppColors.surface, AppShapes.largeCard)
                        .clip(AppShapes.largeCard),
                    verticalArrangement = Arrangement.Top,
                ) {
                    // Tapping a record passes both room.id and room.currentSessionId to the
                    // caller.
                    month.records.forEachIndexed { recordIndex, room ->
                        LiveReviewRecord(room = room, onClick = { onOpenRoom(room.id, room.currentSessionId) })
                        // Dividers go only between records: three records get two dividers, and a
                        // single record gets none.
                        if (recordIndex < month.records.lastIndex) {
                            Spacer(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .height(AppSpacing.hairline)
                                    .background(ActivityDivider),
                            )
                        }
                    }
                }
                // Spacing is added only between months, not after the last one.
                if (index < list.lastIndex) Spacer(Modifier.height(AppSpacing.large))
            }
        }
    }
}

/**
 * Title row for a section. video picks the bundled drawable (true) or the drawn play icon (false).
 */
@Composable
private fun SectionTitle(title: String, video: Boolean) {
    Row(
        modifier = Modifier.heightIn(min = 19.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(AppSpacing.compact),
    ) {
        if (video) {
            Image(
                painter = painterResource(Res.drawable.figma_mine_profile_video_vector),
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                colorFilter = ColorFilter.tint(ActivityText),
            )
        } else {
            PlayCircleIcon(modifier = Modifier.size(18.dp))
        }
        Text(
            text = title,
            style = AppTypography.sectionTitle.merge(liveActivityCompactTextStyle()),
            color = ActivityText,
            fontWeight = FontWeight.Bold,
        )
    }
}

/**
 * Draws an outlined circle with a filled triangle inside, scaled to whatever size the modifier
 * gives.
 */
@Composable
private fun PlayCircleIcon(modifier: Modifier = Modifier) {
    Canvas(modifier = modifier) {
        val strokeWidth = 2.dp.toPx()
        // The stroke is centred on the circle's edge, so the diameter is reduced by the stroke
        // width to keep the outer edge inside the bounds. At 18dp with a 2dp stroke, the radius is
        // 8dp and the outer edge reaches 9dp, which is exactly half the box.
        drawCircle(
            color = ActivityText,
            radius = (size.minDimension - strokeWidth) / 2,
            style = Stroke(width = strokeWidth),
        )
        // Corners are fractions of the box. At 18 units they are (7.74, 6.12), (12.6, 9) and
        // (7.74, 11.88), so the tip sits right of centre at mid-height.
        val path = Path().apply {
            moveTo(size.width * 0.43f, size.height * 0.34f)
            lineTo(size.width * 0.70f, size.height * 0.50f)
            lineTo(size.width * 0.43f, size.height * 0.66f)
            close()
        }
        drawPath(path, color = ActivityText)
    }
}

/**
 * One record row. Its height is fixed at 85dp when a goods line is shown, and at 67dp otherwise.
 */
@Composable
private fun LiveReviewRecord(room: LiveRoom, onClick: () -> Unit) {
    // A null goodsCount counts as zero, so no goods line is shown and the shorter height is used.
    val hasGoods = ((room.goodsCount ?: 0) > 0)
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .height(if (hasGoods) 85.dp else 67.dp)
            .clickable(onClick = onClick)
            .padding(horizontal = AppSpacing.large, vertical = AppSpacing.medium),
        verticalArrangement = Arrangement.spacedBy(AppSpacing.tiny),
    ) {
        // Only a positive startTime counts. Zero or a negative value falls back to endTime, which
        // is passed to formatLiveActivityTime as it is.
        Text(
            // Uses the end time when no start time is set.
            text = formatLiveActivityTime(room.startTime.takeIf { it > 0L } ?: room.endTime),
            style = AppTypography.sectionTitle,
            color = ActivityText,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
        )
        Text(
            text = room.title,
            style = AppTypography.body,
            color = ActivityText,
            fontWeight = FontWeight.Normal,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // The line appears only for a positive count; for example, 3 gives "3个商品讲解".
        room.goodsCount?.takeIf { it > 0 }?.let {
            Text(
                text = "${it}个商品讲解",
                style = AppTypography.hint,
                color = ActivityMuted,
                fontWeight = FontWeight.Normal,
                maxLines = 1,
            )
        }
    }
}

/**
 * Without onClick, no clickable modifier is applied, so the card has no ripple and no click
 * semantics.
 */
@Composable
private fun ReviewStatusCard(text: String, onClick: (() -> Unit)? = null) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 120.dp)
            .background(AppColors.surface, AppShapes.largeCard)
            .then(if (onClick == null) Modifier else Modifier.clickable(onClick = onClick)),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = text,
            style = AppTypography.body,
            color = ActivityMuted,
        )
    }
}
