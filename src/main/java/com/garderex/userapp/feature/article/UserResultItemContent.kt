/*
 * Emits one list row per search user, and taps on the row or its follow button become UserClicked
 * and ToggleFollow events carrying that user's id, passed to send.
 */
package com.garderex.userapp.feature.article

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.remember
import com.garderex.userapp.domain.model.showUserFollowAction

// One user row per search result in the list.
internal fun LazyListScope.userResultItems(
    users: List<ArticleSearchUser>,
    state: ArticleSearchState,
    send: (ArticleSearchEvent) -> Unit,
) {
    items(users) { user ->
        val showFollowAction = showUserFollowAction(state.currentUserId, user.id)
        // Both lambdas are remembered per send and user.
        val onClick = remember(send, user) {
            {
                send(ArticleSearchEvent.UserClicked(user.id))
            }
        }
        val onFollowClick = remember(send, user) {
            {
                send(ArticleSearchEvent.ToggleFollow(user.id))
            }
        }
        SearchUserRow(user, showFollowAction, onClick, onFollowClick)
    }
}
