/*
 * Shows a video feed's per-item action buttons and a bottom sheet of comments. The sheet owns its
 * sheet and list scroll state and hands both to VideoCommentsSheetContent, which draws the list.
 * It watches that scroll state together with the loading flags in VideoFeedState and calls
 * onLoadMore when the reader nears the end. Text input, sending, refreshing and dismissal are
 * passed up through callbacks, so the caller holds the comment text and the feed state.
 */
package com.garderex.userapp.feature.article

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.garderex.userapp.core.ui.AppDesignWidth
import com.garderex.userapp.core.ui.theme.AppElevation
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography
import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.painterResource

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
        VideoCommentsSheetContent(state, onDismiss, onRefresh, listState, onLoadMore, commentText, onCommentTextChange, onSend)
    }
}
