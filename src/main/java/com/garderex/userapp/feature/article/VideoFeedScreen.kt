/*
 * Renders a paged video feed driven by VideoFeedViewModel: state comes in through uiState, and
 * user actions go back as VideoFeedEvent values through sendEvent. Two effects keep the pager
 * position and the ViewModel's currentIndex in step in both directions. A third effect collects
 * one-shot VideoFeedEffect values for snackbars, login requests and comment-input changes.
 * Remembered local state holds the paused video id and two separate comment drafts. The comment
 * sheet is drawn outside the main Box whenever showComments is set.
 */
package com.garderex.userapp.feature.article

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.pager.VerticalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import coil3.compose.AsyncImage
import com.garderex.userapp.core.platform.NetworkVideoPlayer
import com.garderex.userapp.core.ui.AppDesignWidth
import com.garderex.userapp.core.ui.AppSnackbarHost
import com.garderex.userapp.core.ui.theme.AppBorders
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppElevation
import com.garderex.userapp.core.ui.theme.AppShapes
import com.garderex.userapp.core.ui.theme.AppSizes
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography
import com.garderex.userapp.domain.model.ArticleComment
import com.garderex.userapp.domain.model.VideoArticle
import kotlinx.coroutines.flow.distinctUntilChanged
import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.painterResource
import userapp.shared.generated.resources.Res
import userapp.shared.generated.resources.article_video_play
import userapp.shared.generated.resources.video_back
import userapp.shared.generated.resources.video_collect
import userapp.shared.generated.resources.video_collect_active
import userapp.shared.generated.resources.video_comment
import userapp.shared.generated.resources.video_like
import userapp.shared.generated.resources.video_like_active

private val VideoGold = Color(0xFFF8C008)
private val VideoControlBg = Color(0xFF252525)

/** 短视频 Feed 页面。 */
@Composable
public fun VideoFeedScreen(
    viewModel: VideoFeedViewModel,
    onBack: () -> Unit,
    onUserClick: (Long) -> Unit = {},
    onRequireLogin: () -> Unit = {},
) {
    // The State object is kept as well as its delegated value so pullRefreshContent can read the
    // latest state itself, instead of getting a snapshot taken at this call.
    val uiState = viewModel.uiState.collectAsStateWithLifecycle()
    val state by uiState
    // pageCount is a lambda, so the pager sees the current list size after every refresh or
    // load-more without being recreated.
    val pagerState = rememberPagerState(
        pageCount = { state.videos.size },
    )
    val snackbarHostState = remember { SnackbarHostState() }
    // These are held as MutableState objects rather than only as delegates so the same holders can
    // be handed to pullRefreshContent, which can then read and change them.
    val pausedVideoIdState = remember { mutableStateOf<Long?>(null) }
    var pausedVideoId by pausedVideoIdState
    val commentTextState = remember { mutableStateOf("") }
    var commentText by commentTextState
    // The sheet's draft is separate from commentText, so text typed in the sheet and text in the
    // inline input do not overwrite each other.
    val sheetCommentTextState = remember { mutableStateOf("") }
    var sheetCommentText by sheetCommentTextState

    // 外部改变当前页时同步 pager
    LaunchedEffect(state.currentIndex, state.videos) {
        // The range check skips indices that are out of bounds, for example while the list is
        // empty. The page check avoids a scroll when the pager is already there, such as when the
        // change began with a swipe reported through PageChanged.
        if (state.currentIndex in state.videos.indices && pagerState.currentPage != state.currentIndex) {
            pagerState.scrollToPage(state.currentIndex)
        }
    }

    // 页面切换：重置暂停状态并通知 ViewModel
    LaunchedEffect(pagerState) {
        // distinctUntilChanged makes each settled page produce one PageChanged event. Clearing
        // pausedVideoId first means a newly shown page never starts out in a paused state.
        snapshotFlow { pagerState.currentPage }
            .distinctUntilChanged()
            .collect(VideoFeedPageCollector(viewModel, pausedVideoIdState))
    }

    // 一次性副作用：Snackbar / 登录 / 提示输入
    LaunchedEffect(viewModel) {
        viewModel.effect.collect(VideoEffectCollector(snackbarHostState, onRequireLogin, commentTextState, sheetCommentTextState))
    }

    Box(modifier = Modifier.fillMaxSize().background(Color.Black), contentAlignment = Alignment.TopStart) {
        // Branch order matters: a running load hides everything else, and an empty list shows the
        // error text or the placeholder. The pager is shown only when videos exist.
        when {
            state.loading -> CircularProgressIndicator(
                modifier = Modifier.align(Alignment.Center).size(32.dp),
                color = VideoGold,
                strokeWidth = AppBorders.progress,
            )
            // Tapping the message sends Retry, so the same text acts as both the error display and
            // the retry control.
            state.videos.isEmpty() -> Text(
                text = state.error ?: "暂无视频",
                modifier = Modifier
                    .align(Alignment.Center)
                    .clickable { viewModel.sendEvent(VideoFeedEvent.Retry) }
                    .padding(AppSpacing.section),
                color = Color.White,
                style = AppTypography.body,
            )
            else -> PullToRefreshBox(
                isRefreshing = state.refreshing,
                onRefresh = { viewModel.sendEvent(VideoFeedEvent.Refresh) },
                modifier = Modifier.fillMaxSize(),
            ) {
                // this is the PullToRefreshBox scope, passed explicitly so the helper can align
                // content inside it.
                videoPager(pagerState, uiState, viewModel, onUserClick, pausedVideoIdState, commentTextState)
            }
        }

        // The back button comes after the content in the Box, so it is drawn on top of the pager
        // and stays tappable in every branch above.
        Box(
            modifier = Modifier
                .align(Alignment.TopStart)
                .statusBarsPadding()
                .padding(start = AppSpacing.small, top = AppSpacing.compact)
                .size(48.dp)
                .noRippleClickable(onBack),
            contentAlignment = Alignment.Center,
        ) {
            Image(
                painter = painterResource(Res.drawable.video_back),
                contentDescription = "返回",
                modifier = Modifier.size(30.dp),
            )
        }

        when {
            // If isLoadingMore is true, the spinner is shown and any loadMoreError is hidden. The
            // retry button appears only once loading has stopped.
            state.isLoadingMore -> CircularProgressIndicator(
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .statusBarsPadding()
                    .padding(top = AppSpacing.large)
                    .size(AppSizes.progressMedium),
                color = Color.White,
                strokeWidth = AppBorders.progress,
            )
            state.loadMoreError != null -> TextButton(
                onClick = { viewModel.sendEvent(VideoFeedEvent.RetryLoadMore) },
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .statusBarsPadding()
                    .padding(top = AppSpacing.medium),
            ) {
                Text("加载更多失败，点击重试", color = Color.White, style = AppTypography.caption)
            }
        }

        // The snackbar host is last so messages are drawn above all other layers.
        AppSnackbarHost(
            hostState = snackbarHostState,
            modifier = Modifier.align(Alignment.Center),
        )
    }

    if (state.showComments) {
        // The sheet sends the trimmed draft. The draft is cleared only when the ViewModel emits
        // ClearCommentInput, so a failed send keeps the typed text.
        VideoCommentsSheet(
            state = state,
            commentText = sheetCommentText,
            onCommentTextChange = { sheetCommentText = it },
            onSend = {
                state.commentsVideoId?.let { viewModel.sendEvent(VideoFeedEvent.AddComment(it, sheetCommentText.trim())) }
            },
            onRefresh = { viewModel.sendEvent(VideoFeedEvent.RefreshComments) },
            onLoadMore = { viewModel.sendEvent(VideoFeedEvent.LoadMoreComments) },
            onDismiss = { viewModel.sendEvent(VideoFeedEvent.CloseComments) },
        )
    }
}

/**
 * Returns null after the toggle below clears the selection.
 */
private fun commentsVideoIdOf(state: MutableState<Long?>): Long? = state.value

private fun commentDraft(state: MutableState<String>): String = state.value

private fun dialogDraft(state: MutableState<String>): String = state.value

@Composable
private fun BoxScope.videoPager(
    pagerState: PagerState,
    videoState: State<VideoFeedState>,
    model: VideoFeedViewModel,
    onUserClick: (Long) -> Unit,
    pausedVideoIdState: MutableState<Long?>,
    commentDraftState: MutableState<String>
) {
    // Pages are keyed by the video id so that refreshes keep each page's state.
    val pageKey = remember(videoState) {
        { index: Int -> videoFeedState(videoState).videos[index].id }
    }
    // The key lambda and each page index into videos directly, so the pager's page count must not
    // exceed the list size or the lookup throws.
    VerticalPager(
        state = pagerState,
        modifier = Modifier.fillMaxSize(),
        key = pageKey
    ) { page ->
        pagerPage(
            pagerState,
            model,
            onUserClick,
            videoState,
            pausedVideoIdState,
            commentDraftState,
            page
        )
    }
}

@Composable
private fun PagerScope.pagerPage(
    pagerState: PagerState,
    model: VideoFeedViewModel,
    onUserClick: (Long) -> Unit,
    videoState: State<VideoFeedState>,
    pausedVideoIdState: MutableState<Long?>,
    commentDraftState: MutableState<String>,
    page: Int
) {
    val article = videoFeedState(videoState).videos[page]
    // Only the current page receives the shared draft and accepts edits. Other pages get an empty
    // string and drop typed text, so one draft serves the whole feed.
    val isCurrent = page == pagerState.currentPage
    // The current page plays unless its video is the paused one; a tap toggles that.
    VideoPage(
        article = article,
        isActive = isCurrent,
        isPlaying = isCurrent && commentsVideoIdOf(pausedVideoIdState) != article.id,
        commentText = if (isCurrent) commentDraft(commentDraftState) else "",
        commentSubmitting = videoFeedState(videoState).commentSubmitting,
        onTogglePlayback = {
            pausedVideoIdState.value = if (commentsVideoIdOf(pausedVideoIdState) == article.id) null else article.id
        },
        onCommentTextChange = { text: String ->
            if (isCurrent) commentDraftState.value = text
        },
        onSendComment = {
            model.sendEvent(VideoFeedEvent.AddComment(article.id, commentDraft(commentDraftState).trim()))
        },
        onLike = { model.sendEvent(VideoFeedEvent.ToggleLike(article.id)) },
        onCollect = { model.sendEvent(VideoFeedEvent.ToggleCollect(article.id)) },
        onComments = { model.sendEvent(VideoFeedEvent.OpenComments(article.id)) },
        onUserClick = { onUserClick(article.userId) }
    )
}

private fun videoFeedState(state: State<VideoFeedState>): VideoFeedState = state.value

private fun sendDraftComment(
    videoState: State<VideoFeedState>,
    model: VideoFeedViewModel,
    commentDraftState: MutableState<String>
) {
    // Nothing is sent while commentsVideoId in the view-model state is null.
    videoFeedState(videoState).commentsVideoId?.let { videoId ->
        model.sendEvent(VideoFeedEvent.AddComment(videoId, dialogDraft(commentDraftState)))
    }
}

/**
 * Fill colour of the send button.
 */

// Full-screen page for one video: the player or cover, the user row, the caption,
// the comment input and the like, collect and comment actions.
@Composable
private fun VideoPage(
    article: VideoArticle,
    isActive: Boolean,
    isPlaying: Boolean,
    commentText: String,
    commentSubmitting: Boolean,
    onTogglePlayback: () -> Unit,
    onCommentTextChange: (String) -> Unit,
    onSendComment: () -> Unit,
    onLike: () -> Unit,
    onCollect: () -> Unit,
    onComments: () -> Unit,
    onUserClick: () -> Unit,
) {
    Box(
        modifier = Modifier.fillMaxSize().background(Color.Black),
        contentAlignment = Alignment.TopStart,
    ) {
        // Pages that are not active get a still cover image in place of a player, so only the
        // active page composes NetworkVideoPlayer.
        if (isActive) {
            NetworkVideoPlayer(
                article.videoUrl,
                Modifier.fillMaxSize(),
                isPlaying,
                false,
                true,
                {},
                {},
                {},
            )
        } else {
            AsyncImage(
                model = article.coverImage,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Fit,
            )
        }
        // Sits after the media in the Box, so it is drawn above it and a tap anywhere on the video
        // calls onTogglePlayback. The bottom Column is drawn later still, so its own tap targets
        // sit above this overlay.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .noRippleClickable(onTogglePlayback),
        )
        // Depends only on isPlaying, so an inactive page that is not playing shows the play icon
        // over its cover.
        if (!isPlaying) {
            Image(
                painter = painterResource(Res.drawable.article_video_play),
                contentDescription = "播放",
                modifier = Modifier.align(Alignment.Center).size(62.dp),
            )
        }

        // The background comes before navigationBarsPadding, so the dim band also covers the
        // system navigation bar area while the content stays above it. The padding gives a large
        // start inset and medium top, end and bottom insets.
        Column(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .background(Color.Black.copy(alpha = 0.34f))
                .navigationBarsPadding()
                .padding(AppSpacing.large, AppSpacing.medium, AppSpacing.medium, AppSpacing.medium),
        ) {
            // The avatar and name form a single tap target for onUserClick.
            Row(
                modifier = Modifier.noRippleClickable(onUserClick),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                AsyncImage(
                    model = article.userAvatar,
                    contentDescription = null,
                    modifier = Modifier.size(40.dp).clip(AppShapes.circle),
                    contentScale = ContentScale.Crop,
                )
                Spacer(Modifier.width(AppSpacing.small))
                // A long name is cut to one line with an ellipsis, so the row keeps its height.
                Text(
                    article.userName,
                    color = Color.White,
                    style = AppTypography.pageTitle,
                    fontWeight = FontWeight.SemiBold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
            }
            Spacer(Modifier.height(AppSpacing.small))
            // The caption is capped at three lines, with an ellipsis on overflow.
            Text(
                article.content,
                color = Color.White,
                style = AppTypography.body,
                overflow = TextOverflow.Ellipsis,
                maxLines = 3,
            )
            Spacer(Modifier.height(AppSpacing.medium))
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(AppSpacing.tiny),
            ) {
                // weight(1f) lets the input take whatever width is left after the 64dp send button
                // and the three action items. spacedBy puts a tiny gap between each item.
                VideoCommentInput(
                    commentText,
                    onCommentTextChange,
                    onSendComment,
                    Modifier.weight(1f).height(46.dp),
                )
                // heightIn(min = 46.dp) matches the input's height. The click lambda is remembered
                // with commentSubmitting as a key, so it is rebuilt whenever that flag changes.
                // Without that key, the old lambda would keep an out-of-date value of the flag.
                Box(
                    modifier = Modifier
                        .width(64.dp)
                        .heightIn(min = 46.dp)
                        .clip(AppShapes.card)
                        .background(VideoGold)
                        .noRippleClickable(
                            remember(onSendComment, commentSubmitting) {
                                // Ignore taps while a comment is being submitted
                                { if (!commentSubmitting) onSendComment() }
                            },
                        ),
                    contentAlignment = Alignment.Center,
                ) {
                    Text("发送", style = AppTypography.compactAction, color = Color.White, fontWeight = FontWeight.SemiBold)
                }
                // Both the icon and the tint switch on article.liked, so a liked article shows the
                // active icon in AppColors.likeActive.
                VideoAction(if (article.liked) Res.drawable.video_like_active else Res.drawable.video_like, article.likeCount, "点赞", if (article.liked) AppColors.likeActive else Color.White, onLike)
                // Only the icon changes with article.collected. No tint is given, so VideoAction
                // falls back on its parameter default.
                VideoAction(if (article.collected) Res.drawable.video_collect_active else Res.drawable.video_collect, article.collectCount, "收藏", onClick = onCollect)
                VideoAction(Res.drawable.video_comment, article.commentCount, "评论", onClick = onComments)
            }
            Spacer(Modifier.height(AppSpacing.small))
            // A 2dp grey strip across the full width of the panel, under the action row.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(2.dp)
                    .background(Color(0xFF8A8A8A)),
            )
        }
    }
}

// 视频页配色：金色用于光标，VideoControlBg 为深色控件背景。

@Composable
private fun VideoCommentInput(
    value: String,
    onValueChange: (String) -> Unit,
    onSend: () -> Unit,
    modifier: Modifier,
    light: Boolean = false,
) {
    // The focus manager is read here during composition because the non-composable onSend lambda
    // below cannot read a CompositionLocal itself.
    val focusManager = LocalFocusManager.current
    // With light false, the background is VideoControlBg and the text is white. With light true,
    // both flip to light background and dark text, so the text stays readable.
    val bg = if (light) Color(0xFFF3F3F3) else VideoControlBg
    val fg = if (light) Color(0xFF333333) else Color.White
    // Clip comes before background so the fill follows AppShapes.input's outline. With the order
    // reversed, the fill would paint a plain rectangle.
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier
            .clip(AppShapes.input)
            .background(bg),
        textStyle = AppTypography.body.copy(
            color = fg,
            lineHeight = AppTypography.proportionalLineHeight,
        ),
        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Send),
        keyboardActions = KeyboardActions(
            onSend = {
                onSend()
                focusManager.clearFocus()
            },
        ),
        singleLine = true,
        cursorBrush = SolidColor(VideoGold),
        decorationBox = { innerTextField ->
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(horizontal = AppSpacing.medium),
                contentAlignment = Alignment.CenterStart,
            ) {
                // The hint shows only for an empty value: "" shows it, and "a" hides it.
                if (value.isEmpty()) {
                    Text("说点什么...", color = Color(0xFF9B9B9B), style = AppTypography.body)
                }
                innerTextField()
            }
        },
    )
}

/**
 * An icon with its count beside it, clickable without a ripple, with a minimum size so small
 * counts still give a usable tap target.
 */
@Composable
private fun VideoAction(
    resource: DrawableResource,
    count: Long,
    contentDescription: String,
    textColor: Color = Color.White,
    onClick: () -> Unit,
) {
    Row(
        modifier = Modifier
            .widthIn(min = 39.dp)
            .heightIn(min = 46.dp)
            .noRippleClickable(onClick),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Image(
            painter = painterResource(resource),
            contentDescription = contentDescription,
            modifier = Modifier.size(27.dp),
        )
        Spacer(Modifier.width(AppSpacing.micro))
        // The count is shown as its full number with no abbreviation, so a large count widens the
        // row instead of wrapping.
        Text(
            text = count.toString(),
            color = textColor,
            maxLines = 1,
            style = AppTypography.hint,
        )
    }
}

@Composable
private fun VideoCommentsSheet(
    state: VideoFeedState,
    commentText: String,
    onCommentTextChange: (String) -> Unit,
    onSend: () -> Unit,
    onRefresh: () -> Unit,
    onLoadMore: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Skipping the partial state makes the sheet open straight to full height.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    val listState = rememberLazyListState()
    // Load more once the list has been scrolled and the last visible item is within three of the end.
    val shouldLoadMore by remember(
        listState,
        state.comments.size,
        state.commentsHasMore,
        state.commentsLoading,
        state.commentsRefreshing,
        state.commentsLoadingMore,
    ) {
        // The lambda reads a plain state parameter, so the remember keys rebuild it whenever a
        // relevant field changes. Example: 20 items with the last visible index 17 gives 17 >= 17,
        // which allows a load.
        derivedStateOf {
            val layoutInfo = listState.layoutInfo
            // Gives -1 when nothing is laid out, which fails the end check.
            val lastVisibleIndex = layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: -1
            (listState.firstVisibleItemIndex > 0 || listState.firstVisibleItemScrollOffset > 0) &&
                state.comments.isNotEmpty() &&
                state.commentsHasMore &&
                !state.commentsLoading &&
                !state.commentsRefreshing &&
                !state.commentsLoadingMore &&
                lastVisibleIndex >= layoutInfo.totalItemsCount - 3
        }
    }

    // Keyed on the boolean, this runs only when shouldLoadMore changes. It calls onLoadMore once
    // when the value turns true, and again only after a loading flag has turned it false and back.
    LaunchedEffect(shouldLoadMore) {
        if (shouldLoadMore) onLoadMore()
    }

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        sheetMaxWidth = AppDesignWidth,
        containerColor = Color.White,
        tonalElevation = AppElevation.none,
        dragHandle = null,
    ) {
        // Passing the same listState ties the content list's scrolling to the load-more check
        // above.
        videoCommentsSheetContent(state, listState, commentText, onCommentTextChange, onSend, onRefresh, onLoadMore, onDismiss)
    }
}

// Accent color of the send button.

// Content of the comments sheet: title bar, refreshable comment list and input row.
@Composable
private fun ColumnScope.videoCommentsSheetContent(
    state: VideoFeedState,
    listState: LazyListState,
    inputText: String,
    onInputChange: (String) -> Unit,
    onSend: () -> Unit,
    onRefresh: () -> Unit,
    onLoadMore: () -> Unit,
    onDismiss: () -> Unit,
) {
    // The sheet takes 68% of the available height, for example about 544dp of an 800dp parent,
    // whatever the number of comments.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .fillMaxHeight(0.68f),
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 50.dp),
        ) {
            // The count is looked up in the video list by commentsVideoId and falls back to 0 when
            // no video matches. For example, with commentsVideoId 7 and video 7 holding
            // commentCount 12, the title shows 12.
            val commentCount = state.videos.firstOrNull { it.id == state.commentsVideoId }?.commentCount ?: 0L
            Text(
                text = "$commentCount 条评论",
                color = AppColors.textBody,
                style = AppTypography.sectionTitle,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.align(Alignment.Center),
            )
            // The close glyph gets a 40dp tap target and calls onDismiss with no ripple.
            Text(
                text = "×",
                color = AppColors.textBody,
                style = AppTypography.largeSymbol,
                modifier = Modifier
                    .align(Alignment.CenterEnd)
                    .padding(end = AppSpacing.medium)
                    .size(40.dp)
                    .noRippleClickable(onClick = onDismiss),
            )
        }
        // weight(1f) gives the list all the height left after the header and input row, so the
        // input stays at the bottom of the sheet.
        Box(modifier = Modifier.fillMaxWidth().weight(1f)) {
            // The pull indicator is driven only by commentsRefreshing, so it stays visible until
            // the caller clears that flag.
            PullToRefreshBox(
                isRefreshing = state.commentsRefreshing,
                onRefresh = onRefresh,
                modifier = Modifier.fillMaxSize(),
            ) {
                // listState comes from the caller, so the scroll position is kept across
                // recompositions and the caller can read it.
                CommentsPullToRefreshContent(listState, state, onRefresh, onLoadMore)
            }
        }
        // navigationBarsPadding keeps the input row above the system navigation bar.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                .padding(horizontal = AppSpacing.medium, vertical = AppSpacing.small),
            horizontalArrangement = Arrangement.spacedBy(AppSpacing.small),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // onSend takes no arguments, so the caller must use the text it holds as inputText.
            VideoCommentInput(
                value = inputText,
                onValueChange = onInputChange,
                onSend = onSend,
                modifier = Modifier.weight(1f).height(44.dp),
                light = true,
            )
            // The send button is fixed at 68dp wide, and its 44dp minimum height matches the input
            // field.
            Box(
                modifier = Modifier
                    .width(68.dp)
                    .heightIn(min = 44.dp)
                    .clip(AppShapes.card)
                    .background(VideoGold)
                    .noRippleClickable {
                        // Ignore taps while a comment is being submitted.
                        if (!state.commentSubmitting) {
                            onSend()
                        }
                    },
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = "发送",
                    color = Color.White,
                    style = AppTypography.compactAction,
                )
            }
        }
    }
}

/**
 * Used as the tint for both progress indicators, the full-height one and the footer one.
 */

// List content of the comments sheet: the loading, error, empty and list states, and the
// footer that shows load-more progress, a retry button, or the end-of-list text.
@Composable
private fun BoxScope.CommentsPullToRefreshContent(
    listState: LazyListState,
    feedState: VideoFeedState,
    onRetryComments: () -> Unit,
    onLoadMoreComments: () -> Unit,
) {
    LazyColumn(
        state = listState,
        modifier = Modifier.fillMaxSize(),
    ) {
        // Branch order sets priority, so an initial load wins over everything else. For example,
        // if commentsLoading is true and three comments are already held, only the spinner item is
        // shown.
        when {
            feedState.commentsLoading -> {
                // Each placeholder has its own string key, so LazyColumn treats the loading, error
                // and empty items as distinct and does not reuse one's slot for another when the
                // state changes.
                item(key = "comments_loading") {
                    // fillParentMaxSize makes this single item span the whole viewport, so the
                    // spinner sits in the middle of the sheet rather than at its top.
                    Box(
                        modifier = Modifier.fillParentMaxSize(),
                        contentAlignment = Alignment.Center,
                    ) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(24.dp),
                            color = VideoGold,
                            strokeWidth = AppBorders.progress,
                        )
                    }
                }
            }
            // The error blanks the list only when nothing has loaded. If comments exist, a
            // leftover commentsError falls through to the list branch and the old comments stay
            // visible.
            feedState.commentsError != null && feedState.comments.isEmpty() -> {
                item(key = "comments_error") {
                    Box(
                        modifier = Modifier.fillParentMaxSize(),
                        contentAlignment = Alignment.Center,
                    ) {
                        // The whole message is the tap target, and tapping it repeats the
                        // first-page load through onRetryComments.
                        TextButton(
                            onClick = onRetryComments,
                        ) {
                            Text(
                                text = "评论加载失败，点击重试",
                                style = AppTypography.hint,
                            )
                        }
                    }
                }
            }
            // This branch is reached only when nothing is loading and there is no blocking error,
            // so an empty list here means the load succeeded with zero comments.
            feedState.comments.isEmpty() -> {
                item(key = "comments_empty") {
                    Box(
                        modifier = Modifier.fillParentMaxSize(),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            text = "暂无评论",
                            color = AppColors.textHint,
                            style = AppTypography.hint,
                        )
                    }
                }
            }
            else -> {
                // Items are keyed by comment id, so feedState.comments must hold unique ids; a
                // duplicate key makes LazyColumn throw.
                items(
                    feedState.comments,
                    key = { it.id },
                ) { comment ->
                    VideoCommentRow(comment)
                }
                // The footer is always appended after the last comment, so it scrolls into view
                // only at the end of the list.
                item(key = "comments_footer") {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(vertical = AppSpacing.medium),
                        contentAlignment = Alignment.Center,
                    ) {
                        // The footer also goes by priority. A load-more in flight shows the
                        // spinner even if an earlier commentsLoadMoreError is still set.
                        when {
                            feedState.commentsLoadingMore -> {
                                CircularProgressIndicator(
                                    modifier = Modifier.size(24.dp),
                                    color = VideoGold,
                                    strokeWidth = AppBorders.progress,
                                )
                            }
                            // Tapping this button calls onLoadMoreComments directly to request the
                            // failed page again.
                            feedState.commentsLoadMoreError != null -> {
                                TextButton(
                                    onClick = onLoadMoreComments,
                                ) {
                                    Text(
                                        text = "加载更多失败，点击重试",
                                        style = AppTypography.hint,
                                    )
                                }
                            }
                            // When more pages remain and nothing is loading or failed, no branch
                            // matches. The footer box then stays empty but keeps its vertical
                            // padding.
                            !feedState.commentsHasMore -> {
                                Text(
                                    text = "没有更多评论了",
                                    color = AppColors.textHint,
                                    style = AppTypography.hint,
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

// Draws a single comment row: the commenter's avatar, name, text, time, and any replies beneath it.
@Composable
private fun VideoCommentRow(comment: ArticleComment) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(horizontal = AppSpacing.large, vertical = AppSpacing.small),
        horizontalAlignment = Alignment.Start
    ) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
            // The avatar loads asynchronously from the userAvatar URL with no content description,
            // and is cropped to fill a 34dp circle.
            AsyncImage(
                comment.userAvatar, null,
                Modifier.size(34.dp).clip(AppShapes.circle),
                contentScale = ContentScale.Crop
            )
            Spacer(Modifier.width(AppSpacing.small))
            // weight(1f) gives the text column all width left after the avatar and spacer, so long
            // content wraps instead of overflowing the row.
            Column(Modifier.weight(1f)) {
                Text(comment.userName, style = AppTypography.body, color = AppColors.textHint)
                Spacer(Modifier.height(AppSpacing.micro))
                Text(
                    comment.content,
                    style = AppTypography.body,
                    color = AppColors.textBody,
                    lineHeight = AppTypography.body.lineHeight
                )
                Spacer(Modifier.height(AppSpacing.tiny))
                // take(16) keeps at most the first 16 characters of createTime; shorter strings,
                // including an empty one, pass through unchanged.
                Text(comment.createTime.take(16), style = AppTypography.assistLabel, color = Color(0xFFB5B5B5))
                // Replies render only one level deep, each as a single row; an empty replyList
                // adds nothing below the timestamp.
                comment.replyList.forEach { reply ->
                    Row(Modifier.padding(top = AppSpacing.small), verticalAlignment = Alignment.Top) {
                        Text(reply.userName, style = AppTypography.hint, color = AppColors.textHint)
                        // The full-width colon prefix visually joins this text to the name drawn
                        // beside it in the same row.
                        Text("：${reply.content}", style = AppTypography.hint, color = Color(0xFF555555))
                    }
                }
            }
        }
    }
}

@Composable
private fun Modifier.noRippleClickable(onClick: () -> Unit): Modifier {
    // remember keeps one interaction source across recompositions, and indication null removes the
    // ripple while clicks still register.
    val interactionSource = remember { MutableInteractionSource() }
    return clickable(interactionSource = interactionSource, indication = null, onClick = onClick)
}
