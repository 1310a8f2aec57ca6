/*
 * Renders one comment row in a lazy list. It reads the comment at the given index and connects the
 * row's callbacks. Likes go to the view model as events. Reply and action requests only write
 * screen-owned MutableState values, which other parts of the screen read to open the comment input
 * or the actions sheet.
 */
package com.garderex.userapp.feature.article

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.garderex.userapp.domain.model.ArticleComment

@Composable
internal fun LazyItemScope.ArticleCommentItem(
    items: List<ArticleComment>,
    index: Int,
    viewModel: ArticleDetailViewModel,
    onUserClick: (Long) -> Unit,
    replyTargetState: MutableState<ArticleReplyTarget?>,
    openCommentWithEmojiState: MutableState<Boolean>,
    showCommentInputState: MutableState<Boolean>,
    actionTargetState: MutableState<ArticleComment?>,
    showArticleActionsState: MutableState<Boolean>
) {
    // The index must lie within items, or the lookup throws.
    val comment = items[index]
    // A reply stores the target comment's id, user id, name and replyId. It then closes the emoji
    // panel and shows the input.
    CommentRow(
        comment = comment,
        onLike = { viewModel.sendEvent(ArticleDetailEvent.LikeComment(it)) },
        onReply = { targetComment, replyId ->
            replyTargetState.value = ArticleReplyTarget(
                targetComment.id,
                targetComment.userId,
                replyId,
                targetComment.userName
            )
            openCommentWithEmojiState.value = false
            showCommentInputState.value = true
        },
        onUserClick = onUserClick,
        onActions = {
            actionTargetState.value = it
            showArticleActionsState.value = true
        }
    )
}
