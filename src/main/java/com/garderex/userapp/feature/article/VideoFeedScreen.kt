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
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.garderex.userapp.core.ui.AppSnackbarHost
import com.garderex.userapp.core.ui.theme.AppBorders
import com.garderex.userapp.core.ui.theme.AppSizes
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography
import kotlinx.coroutines.flow.distinctUntilChanged
import org.jetbrains.compose.resources.painterResource
import userapp.shared.generated.resources.Res
import userapp.shared.generated.resources.video_back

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
    var sheetCommentText by remember { mutableStateOf("") }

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
            .collect { page ->
                pausedVideoId = null
                viewModel.sendEvent(VideoFeedEvent.PageChanged(page))
            }
    }

    // 一次性副作用：Snackbar / 登录 / 提示输入
    LaunchedEffect(viewModel) {
        viewModel.effect.collect { effect ->
            when (effect) {
                is VideoFeedEffect.ShowMessage -> snackbarHostState.showSnackbar(effect.text)
                VideoFeedEffect.RequestLogin -> onRequireLogin()
                // A successful comment send clears both drafts, because either input may have been
                // the source.
                VideoFeedEffect.ClearCommentInput -> {
                    commentText = ""
                    sheetCommentText = ""
                }
                is VideoFeedEffect.FocusCommentInput -> commentText = effect.prefill
            }
        }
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
                pullRefreshContent(pagerState, uiState, viewModel, onUserClick, pausedVideoIdState, commentTextState, this)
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
            onSendComment = { viewModel.sendEvent(VideoFeedEvent.SubmitComment(sheetCommentText.trim())) },
            onRefreshComments = { viewModel.sendEvent(VideoFeedEvent.RefreshComments) },
            onLoadMoreComments = { viewModel.sendEvent(VideoFeedEvent.LoadMoreComments) },
            onDismiss = { viewModel.sendEvent(VideoFeedEvent.CloseComments) },
        )
    }
}
