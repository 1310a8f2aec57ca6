/*
 * Shows feed videos in a full-screen vertical pager and turns each page's actions into
 * VideoFeedEvent messages for VideoFeedViewModel. videoPager builds the pager, and pagerPage
 * renders one index through VideoPage. All pages share two hoisted states: the id of the video
 * whose comments are toggled open, and a single comment draft. sendDraftComment posts that draft
 * for the video id held in the view model's state instead.
 */
package com.garderex.userapp.feature.article

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.pager.VerticalPager
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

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
    onUserClick: (String) -> Unit,
    commentsVideoIdState: MutableState<Long?>,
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
            commentsVideoIdState,
            commentDraftState,
            page
        )
    }
}

@Composable
private fun PagerScope.pagerPage(
    pagerState: PagerState,
    model: VideoFeedViewModel,
    onUserClick: (String) -> Unit,
    videoState: State<VideoFeedState>,
    commentsVideoIdState: MutableState<Long?>,
    commentDraftState: MutableState<String>,
    page: Int
) {
    val article = videoFeedState(videoState).videos[page]
    // Only the current page receives the shared draft and accepts edits. Other pages get an empty
    // string and drop typed text, so one draft serves the whole feed.
    val isCurrent = page == pagerState.currentPage
    // Comments are collapsed only on the current page, and only when neither the toggle nor
    // showComments targets this video. Toggling on video 7 clears the id if it is already 7, and
    // sets it to 7 if it was null or 3.
    VideoPage(
        article = article,
        isCurrent = isCurrent,
        commentsCollapsed = isCurrent
            && commentsVideoIdOf(commentsVideoIdState) != article.id
            && !videoFeedState(videoState).showComments,
        commentDraft = if (isCurrent) commentDraft(commentDraftState) else "",
        commentSubmitting = videoFeedState(videoState).commentSubmitting,
        onToggleComments = {
            val commentsVideoId = commentsVideoIdOf(commentsVideoIdState)
            setCommentsVideoId(
                commentsVideoIdState,
                if (commentsVideoId == null || commentsVideoId != article.id) article.id else null
            )
        },
        onCommentChange = { text: String ->
            if (isCurrent) setCommentDraft(commentDraftState, text)
        },
        onSendComment = {
            model.sendEvent(VideoFeedEvent.AddComment(article.id, commentDraft(commentDraftState)))
        },
        onLike = { model.sendEvent(VideoFeedEvent.ToggleLike(article.id)) },
        onCollect = { model.sendEvent(VideoFeedEvent.ToggleCollect(article.id)) },
        onOpenComments = { model.sendEvent(VideoFeedEvent.OpenComments(article.id)) },
        onUserClick = { onUserClick(article.userId) }
    )
}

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
