/*
 * Shows the likes-and-favourites notice list through the shared notice list screen, with its own
 * title, type, tag and empty text, and passes on the user, article and video click callbacks.
 */
package com.garderex.userapp.feature.message

import androidx.compose.runtime.Composable

@Composable
fun MessageLikeScreen(
    viewModel: MessageNoticeViewModel,
    onBack: () -> Unit,
    onUserClick: (Long) -> Unit,
    onArticleClick: (Long) -> Unit,
    onVideoClick: (Long) -> Unit
) {
    MessageNoticeListScreen(
        viewModel = viewModel,
        title = "赞和收藏",
        pagePath = "message_like",
        screenTag = "message_like_screen",
        emptyTitle = "暂无赞和收藏消息",
        onBack = onBack,
        onUserClick = onUserClick,
        onArticleClick = onArticleClick,
        onVideoClick = onVideoClick
    )
}
