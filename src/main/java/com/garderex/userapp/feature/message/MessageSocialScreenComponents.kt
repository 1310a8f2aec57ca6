/*
 * Shows a paged list of message notices backed by MessageNoticeViewModel, with pull-to-refresh, a
 * short-lived toast and automatic loading of further pages. MessageNoticeListScreen collects the
 * view model's state, sends Load once and passes each ShowMessage effect to the toast. It then
 * shows a spinner, an error, an empty state or the list. MessageNoticeList asks
 * shouldAutoLoadMessageNotices whether the scroll position is near the end and sends LoadMore when
 * the answer turns true. MessageNoticeCard draws each notice and sends clicks out as user or
 * content ids.
 */
package com.garderex.userapp.feature.message

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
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
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import coil3.compose.AsyncImage
import com.garderex.userapp.core.ui.AppPageScaffold
import com.garderex.userapp.core.ui.AppPageSystemBars
import com.garderex.userapp.core.ui.AppTopBarDefaults
import com.garderex.userapp.core.ui.CommonEmptyState
import com.garderex.userapp.core.ui.CommonStatusContent
import com.garderex.userapp.core.ui.CommonStatusType
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppShapes
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography
import com.garderex.userapp.domain.model.MessageNotice
import com.garderex.userapp.domain.model.MessageNoticeType
import kotlinx.coroutines.delay

/**
 * These colors are internal so that other message screens can use them. The page background is
 * also passed to the system bars so that they match the content.
 */
internal val MessagePageBackground = AppColors.background

internal val MessagePrimaryText = AppColors.textPrimary

internal val MessageSecondaryText = AppColors.textSecondary

/**
 * The hint color is private and is used for timestamps, quoted origin text and the retry row.
 */
private val MessageHintText = AppColors.textHint

private val MessageFollowGold = AppColors.actionGold

/**
 * This screen is generic: the title, path, test tag and empty-state text come from the caller, so
 * several notice lists can share it. All user actions become MessageNoticeEvents or are passed up
 * through the navigation callbacks.
 */
@Composable
internal fun MessageNoticeListScreen(
    viewModel: MessageNoticeViewModel,
    title: String,
    pagePath: String,
    screenTag: String,
    emptyTitle: String,
    onBack: () -> Unit,
    onUserClick: (Long) -> Unit,
    onArticleClick: (Long) -> Unit,
    onVideoClick: (Long) -> Unit
) {
    // Collection is tied to the lifecycle, so state updates stop while the screen is below the
    // started state.
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    // The toast text lives in remembered state, where null means no toast is shown.
    val toast = remember { mutableStateOf<String?>(null) }
    // Keyed on the view model, Load is sent once per view model instance. The effect collection
    // then runs for as long as the composition lasts. Load must come before collect because
    // collect suspends and does not return.
    LaunchedEffect(viewModel) {
        viewModel.sendEvent(MessageNoticeEvent.Load)
        viewModel.effect.collect { effect ->
            when (effect) {
                // A Back effect does nothing here. The top bar leaves the screen through onBack.
                MessageNoticeEffect.Back -> Unit
                is MessageNoticeEffect.ShowToast -> toast.value = effect.message
            }
        }
    }
    // Hide the toast shortly after it appears.
    LaunchedEffect(toast.value) {
        // Keyed on the message, so a new message restarts the 1.8 s timer. Setting the same string
        // while it is still shown does not change the key and does not extend the timer.
        toast.value?.let {
            delay(1_800)
            toast.value = null
        }
    }
    // The content is capped at 390dp wide. The 44dp top bar style matches the topBarHeight passed
    // to the system bars.
    AppPageScaffold(
        title = title,
        pagePath = pagePath,
        modifier = Modifier.testTag(screenTag),
        onBack = onBack,
        containerColor = MessagePageBackground,
        topBarLayout = AppTopBarDefaults.standard44(),
        maxContentWidth = 390.dp,
        systemBars = AppPageSystemBars(statusBarColor = MessagePageBackground, navigationBarColor = MessagePageBackground)
    ) { padding ->
        PullToRefreshBox(
            isRefreshing = state.refreshing,
            onRefresh = { viewModel.sendEvent(MessageNoticeEvent.Refresh) },
            modifier = Modifier.fillMaxSize()
        ) {
            // The Box lets the toast below overlay whichever branch is chosen.
            Box(modifier = Modifier.fillMaxSize()) {
                // The order of these branches matters. The full-screen spinner and error appear
                // only when there are no items. For example, an error while 5 items are already
                // loaded still shows the list, and the list's own footer reports load-more
                // failures.
                when {
                    state.loading && state.items.isEmpty() -> Box(
                        modifier = Modifier.fillMaxSize(),
                        contentAlignment = Alignment.Center
                    ) { CircularProgressIndicator(modifier = Modifier.size(28.dp), color = MessageFollowGold) }

                    state.error != null && state.items.isEmpty() -> CommonStatusContent(
                        type = CommonStatusType.LOAD_FAILED,
                        onAction = { viewModel.sendEvent(MessageNoticeEvent.Retry) },
                        modifier = Modifier.fillMaxSize(),
                        title = "加载失败",
                        description = state.error,
                        actionLabel = "重新加载"
                    )

                    // The empty state is reached only when loading has finished without an error
                    // and no items arrived.
                    state.items.isEmpty() -> CommonEmptyState(title = emptyTitle)
                    else -> MessageNoticeList(
                        state = state,
                        onLoadMore = { viewModel.sendEvent(MessageNoticeEvent.LoadMore) },
                        onRetry = { viewModel.sendEvent(MessageNoticeEvent.Retry) },
                        onToggleFollow = { viewModel.sendEvent(MessageNoticeEvent.ToggleFollow(it)) },
                        onUserClick = onUserClick,
                        onArticleClick = onArticleClick,
                        onVideoClick = onVideoClick
                    )
                }
                // The toast is drawn last so that it sits above the list, anchored at the bottom
                // centre.
                toast.value?.let { message ->
                    Text(
                        text = message,
                        modifier = Modifier
                            .align(Alignment.BottomCenter)
                            .padding(bottom = AppSpacing.large)
                            .background(androidx.compose.ui.graphics.Color.Black.copy(alpha = 0.8f), AppShapes.card)
                            .padding(horizontal = AppSpacing.large, vertical = AppSpacing.small),
                        color = androidx.compose.ui.graphics.Color.White,
                        style = AppTypography.body
                    )
                }
            }
        }
    }
}

/**
 * Renders the loaded items plus one status footer. It starts the next page when the derived scroll
 * check becomes true.
 */
@Composable
private fun MessageNoticeList(
    state: MessageNoticeState,
    onLoadMore: () -> Unit,
    onRetry: () -> Unit,
    onToggleFollow: (Long) -> Unit,
    onUserClick: (Long) -> Unit,
    onArticleClick: (Long) -> Unit,
    onVideoClick: (Long) -> Unit
) {
    val listState = rememberLazyListState()
    // The state fields are plain captured values, not snapshot reads, so they are listed as
    // remember keys. Any change to them rebuilds the derivedStateOf. Only the listState reads are
    // tracked inside it.
    val shouldLoadMore by remember(listState, state.items.size, state.hasMore, state.loading, state.refreshing, state.loadingMore, state.loadMoreError) {
        derivedStateOf {
            val layoutInfo = listState.layoutInfo
            // This is -1 when nothing is visible. The itemCount > 0 guard keeps that case from
            // triggering a load.
            val lastVisible = layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: -1
            shouldAutoLoadMessageNotices(
                lastVisibleItemIndex = lastVisible,
                totalItemsCount = layoutInfo.totalItemsCount,
                itemCount = state.items.size,
                userHasScrolled = listState.firstVisibleItemIndex > 0 || listState.firstVisibleItemScrollOffset > 0,
                hasMore = state.hasMore,
                loading = state.loading,
                refreshing = state.refreshing,
                loadingMore = state.loadingMore,
                hasLoadMoreError = state.loadMoreError != null
            )
        }
    }
    // The effect is keyed on the boolean, so it fires only on a false-to-true change. While
    // loadingMore is true the value drops to false. It can fire again after the page arrives if
    // the user is still near the end.
    LaunchedEffect(shouldLoadMore) { if (shouldLoadMore) onLoadMore() }
    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .testTag("message_social_list"),
        state = listState,
        contentPadding = PaddingValues(AppSpacing.medium),
        verticalArrangement = Arrangement.spacedBy(AppSpacing.medium)
    ) {
        // Items are keyed by id. LazyColumn rejects duplicate keys, so ids must be unique across
        // all loaded pages. Cards are built with showFollow false, so FOLLOW notices show no
        // trailing button in this list.
        itemsIndexed(state.items, key = { _, item -> item.id }) { index, item ->
            MessageNoticeCard(
                notice = item,
                index = index,
                followLoading = false,
                showFollow = false,
                onToggleFollow = onToggleFollow,
                onUserClick = onUserClick,
                onArticleClick = onArticleClick,
                onVideoClick = onVideoClick
            )
        }
        when {
            // At most one footer is shown, in this order: loading, then error, then no more.
            // Nothing is added while more pages exist and none is loading. The footer counts
            // toward totalItemsCount in the auto-load check.
            state.loadingMore -> item(key = "loading-more") { MessageNoticeLoadMoreContent(loading = true) }
            // Auto-load is blocked while loadMoreError is set. Tapping this row and sending Retry
            // is the way to resume paging.
            state.loadMoreError != null -> item(key = "load-more-error") {
                Text(
                    text = "加载失败，点击重试",
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable(onClick = onRetry)
                        .padding(AppSpacing.medium),
                    color = MessageHintText,
                    style = AppTypography.hint
                )
            }
            // When hasMore is false, the end-of-list marker is shown.
            state.hasMore.not() -> item(key = "no-more") { MessageNoticeLoadMoreContent(loading = false, hasMore = false) }
        }
    }
}

/**
 * Draws one notice: avatar, text column, and a trailing follow button or content thumbnail, chosen
 * by notice type.
 */
@Composable
private fun MessageNoticeCard(
    notice: MessageNotice,
    index: Int,
    followLoading: Boolean,
    showFollow: Boolean,
    onToggleFollow: (Long) -> Unit,
    onUserClick: (Long) -> Unit,
    onArticleClick: (Long) -> Unit,
    onVideoClick: (Long) -> Unit,
    modifier: Modifier = Modifier
) {
    Row(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = 72.dp)
            .clip(AppShapes.largeCard)
            .background(AppColors.surface)
            .padding(horizontal = AppSpacing.large, vertical = AppSpacing.medium),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Non-positive ids count as missing. This value decides whether the avatar and nickname
        // can be clicked.
        val userId = notice.userId?.takeIf { it > 0 }
        val avatarModifier = Modifier
            .size(40.dp)
            .clip(AppShapes.circle)
            .clickable(enabled = userId != null) { notice.userId?.let(onUserClick) }
        // When the avatar URL is null or blank, a colored circle shows the first character of the
        // nickname. An empty nickname leaves the circle with no text.
        if (notice.avatarUrl.isNullOrBlank()) {
            Box(
                modifier = avatarModifier.background(androidx.compose.ui.graphics.Color(0xFFE5B23A)),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = notice.nickname.take(1),
                    color = androidx.compose.ui.graphics.Color.White,
                    style = AppTypography.sectionTitle
                )
            }
        } else {
            AsyncImage(
                model = notice.avatarUrl,
                contentDescription = "${notice.nickname}头像",
                modifier = avatarModifier,
                contentScale = ContentScale.Crop
            )
        }
        Spacer(Modifier.width(AppSpacing.medium))
        // The weight makes the text column take all the width left between the avatar and the
        // trailing element.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = notice.nickname,
                color = MessagePrimaryText,
                style = AppTypography.body,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.clickable(enabled = userId != null) { notice.userId?.let(onUserClick) }
            )
            Spacer(Modifier.height(AppSpacing.tiny))
            Text(
                text = notice.description,
                color = MessageSecondaryText,
                style = AppTypography.hint,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
            // The comment body appears only for COMMENT notices whose content is not blank.
            if (notice.type == MessageNoticeType.COMMENT && notice.content.isNullOrBlank().not()) {
                Spacer(Modifier.height(AppSpacing.tiny))
                Text(
                    text = notice.content.orEmpty(),
                    color = MessageSecondaryText,
                    style = AppTypography.body,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )
            }
            // The quoted original appears only when isReplyBook is exactly false. A null value
            // hides it just like true does.
            if (notice.type == MessageNoticeType.COMMENT && notice.isReplyBook == false && notice.originContent.isNullOrBlank().not()) {
                Spacer(Modifier.height(AppSpacing.tiny))
                Text(
                    text = notice.originContent.orEmpty(),
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(AppColors.background, AppShapes.tag)
                        .padding(AppSpacing.small),
                    color = MessageHintText,
                    style = AppTypography.hint,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
            Spacer(Modifier.height(AppSpacing.tiny))
            Text(
                text = notice.createTime,
                color = MessageHintText,
                style = AppTypography.assistLabel,
                maxLines = 1
            )
        }
        Spacer(Modifier.width(AppSpacing.medium))
        // FOLLOW notices get the optional follow button. Every other type gets a cover thumbnail.
        if (notice.type == MessageNoticeType.FOLLOW) {
            if (showFollow) {
                Box(
                    modifier = Modifier
                        .size(width = 60.dp, height = 26.dp)
                        .clip(AppShapes.largeCard)
                        .background(
                            if (notice.followed) {
                                androidx.compose.ui.graphics.Color(0xFFF0F0F0)
                            } else {
                                MessageFollowGold
                            }
                        )
                        .clickable(enabled = followLoading.not() && notice.userId != null && notice.followStatusKnown) {
                            notice.userId?.let(onToggleFollow)
                        }
                        .testTag("message_follow_button_$index"),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = when {
                            followLoading -> "处理中"
                            notice.followStatusKnown.not() -> "状态不可用"
                            notice.followed -> "已关注"
                            else -> "回关"
                        },
                        color = if (notice.followed) {
                            MessageSecondaryText
                        } else {
                            androidx.compose.ui.graphics.Color(0xFF331F00)
                        },
                        style = AppTypography.hint,
                        maxLines = 1
                    )
                }
            }
        } else {
            // The thumbnail is clickable only for a positive bookId. A bookType of 2 opens the
            // video callback. Any other value, including null, opens the article callback.
            AsyncImage(
                model = notice.coverImage,
                contentDescription = "帖子缩略图",
                modifier = Modifier
                    .size(50.dp)
                    .clip(AppShapes.image)
                    .background(AppColors.background)
                    .clickable(enabled = notice.bookId != null && notice.bookId > 0) {
                        notice.bookId?.let { if (notice.bookType == 2) onVideoClick(it) else onArticleClick(it) }
                    },
                contentScale = ContentScale.Crop
            )
        }
    }
}

/**
 * This pure check decides auto-loading, apart from Compose, so it can be tested directly. For
 * example, 20 items plus a footer gives a totalItemsCount of 21 and a threshold of 18. Once index
 * 18 is visible, and all guards pass, it returns true.
 */
internal fun shouldAutoLoadMessageNotices(
    lastVisibleItemIndex: Int,
    totalItemsCount: Int,
    itemCount: Int,
    userHasScrolled: Boolean,
    hasMore: Boolean,
    loading: Boolean,
    refreshing: Boolean,
    loadingMore: Boolean,
    hasLoadMoreError: Boolean
): Boolean {
    // Every in-flight or failed state blocks loading. This stops duplicate page requests and stops
    // retrying in a loop after an error.
    return itemCount > 0 &&
        userHasScrolled &&
        hasMore &&
        loading.not() &&
        refreshing.not() &&
        loadingMore.not() &&
        hasLoadMoreError.not() &&
        lastVisibleItemIndex >= totalItemsCount - 3
}

/** List footer: a spinner while the next page loads, the end marker once no page is left. */
@Composable
internal fun MessageNoticeLoadMoreContent(loading: Boolean, hasMore: Boolean = true) {
    when {
        loading -> Box(modifier = Modifier.fillMaxWidth().padding(AppSpacing.medium), contentAlignment = Alignment.Center) {
            CircularProgressIndicator(modifier = Modifier.size(20.dp), color = MessageFollowGold)
        }
        !hasMore -> Text(
            text = "没有更多了",
            modifier = Modifier.fillMaxWidth().padding(AppSpacing.medium),
            color = MessageHintText,
            style = AppTypography.hint,
            textAlign = androidx.compose.ui.text.style.TextAlign.Center
        )
    }
}
