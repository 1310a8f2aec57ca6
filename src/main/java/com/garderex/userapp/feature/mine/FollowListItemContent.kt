/*
 * Renders one follow-list row by index: it looks up the user, decides whether to show the follow
 * action by comparing the viewer's id with the row user's id, and binds both click callbacks to
 * that user.
 */
package com.garderex.userapp.feature.mine

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.garderex.userapp.domain.model.FollowUser
import com.garderex.userapp.domain.model.showUserFollowAction

private class FollowListItemContent(
    private val items: List<FollowUser>,
    private val state: UserFansListState,
    private val onUserClick: (Long) -> Unit,
    private val onToggleFollow: (FollowUser) -> Unit,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val user = items[index]
        val showFollowAction = showUserFollowAction(state.currentUserId, user.userId)
        // A row click passes only the user's id, while a follow toggle passes the whole
        // FollowUser.
        FollowUserRow(
            user,
            showFollowAction,
            { onUserClick(user.userId) },
            { onToggleFollow(user) },
        )
    }
}
