/*
 * Renders one notice row by index: it looks up the notice, derives the follow button's state from
 * the shared MessageNoticeState and passes the four click callbacks to MessageNoticeCard
 * unchanged.
 */
package com.garderex.userapp.feature.message

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.garderex.userapp.domain.model.MessageNotice
import com.garderex.userapp.domain.model.showUserFollowAction

internal class MessageNoticeListItem(
    private val items: List<MessageNotice>,
    private val state: MessageNoticeState,
    private val onToggleFollow: (Long) -> Unit,
    private val onUserClick: (Long) -> Unit,
    private val onArticleClick: (Long) -> Unit,
    private val onVideoClick: (Long) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        MessageNoticeCard(
            item = item,
            index = index,
            followInProgress = item.userId in state.followLoadingUserIds,
            showFollowAction = showUserFollowAction(
                currentUserId = state.currentUserId,
                targetUserId = item.userId ?: 0L,
            ),
            onToggleFollow = onToggleFollow,
            onUserClick = onUserClick,
            onArticleClick = onArticleClick,
            onVideoClick = onVideoClick,
            modifier = Modifier.testTag("message_social_card_$index"),
        )
    }
}
