/*
 * Renders one conversation of a lazy list by index, sending row clicks to the conversation
 * callback and, for eligible private chats, user clicks to the user callback.
 */
package com.garderex.userapp.feature.message

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.garderex.userapp.core.im.ImConversation
import com.garderex.userapp.core.im.ImScene
import com.garderex.userapp.core.im.normalizeImUserId

@Composable
private fun LazyItemScope.ConversationItem(
    items: List<ImConversation>,
    index: Int,
    onConversationClick: (ImConversation) -> Unit,
    onUserClick: (Long) -> Unit
) {
    val item = items[index]
    // Only private conversations with a valid positive user id link to a user profile
    val userId = if (item.scene == ImScene.PRIVATE) {
        normalizeImUserId(item.id)?.takeIf { it > 0L }
    } else {
        null
    }
    ConversationRow(
        item,
        { onConversationClick(item) },
        userId?.let { id -> { onUserClick(id) } }
    )
}
