/*
 * Renders one lazy-list chat row from its index, reading the message from items and the latest
 * screen state from stateDelegate. The row shows either a system notice or a MessageBubble, which
 * may be preceded by a time label. referenceChatStyle switches spacing, time labels, sender names
 * and avatar merging. Bubble clicks put a URL, a toast text or the message into MutableState
 * holders the caller passes in, or call resend, the navigation callback or the user callback.
 * items and state.messages are indexed together, so both must hold the same messages in the same
 * order.
 */
package com.garderex.userapp.feature.message

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.garderex.userapp.core.im.ImMessage
import com.garderex.userapp.core.im.ImMessageType
import com.garderex.userapp.core.im.ImScene
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography

import org.jetbrains.compose.resources.DrawableResource

/**
 * Implements the composable LazyItemScope.(Int) -> Unit shape that lazy list item content takes,
 * holding everything one row needs as constructor fields.
 */
internal class PrivateChatItemContent(
    private val items: List<ImMessage>,
    private val referenceChatStyle: Boolean,
    private val stateDelegate: State<PrivateChatScreenState>,
    private val customerServiceFallbackAvatar: DrawableResource,
    private val onUserClick: (String) -> Unit,
    private val viewModel: ChatViewModel,
    private val onNavigateBusiness: (String) -> Unit,
    private val dismissKeyboard: () -> Unit,
    private val previewImageUrlDelegate: MutableState<String?>,
    private val previewVideoUrlDelegate: MutableState<String?>,
    private val toastDelegate: MutableState<String?>,
    private val actionMessageDelegate: MutableState<ImMessage?>,
    private val inviteMessageDelegate: MutableState<ImMessage?>,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override operator fun invoke(scope: LazyItemScope, index: Int) {
        val message = items[index]
        val state by stateDelegate
        val isOwn = sameUser(message.senderId, state.currentUser?.id)
        val isSystem = referenceChatStyle && message.type == ImMessageType.SYSTEM
        // Index 0 never merges because it has no previous message; at index 3, messages[2] is
        // compared with this message.
        val sameAsPrevious = index > 0 && shouldMergeChatMessages(state.messages[index - 1], message)
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(
                    // Merged messages sit closer to the previous one in the reference style
                    top = if (!referenceChatStyle) 0.dp else if (sameAsPrevious) 4.dp else 16.dp,
                ),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // SYSTEM messages get the compact notice only in the reference style; in the other
            // style they fall through to an ordinary bubble.
            if (isSystem) {
                ChatSystemMessage(text = message.text)
            } else {
                // Time labels appear only outside the reference style, and shouldShowTime decides
                // per index from the full message list.
                if (!referenceChatStyle && shouldShowTime(state.messages, index)) {
                    Text(
                        text = formatChatTime(message.timestamp),
                        modifier = Modifier.fillMaxWidth().padding(bottom = AppSpacing.small),
                        color = ChatTextHint,
                        textAlign = TextAlign.Center,
                        style = AppTypography.assistLabel,
                    )
                }
                val showSenderName = !referenceChatStyle
                // Only a merged message in the reference style loses its avatar. The first message
                // of a run keeps its avatar, and every message keeps it in the other style.
                val showAvatar = !(referenceChatStyle && sameAsPrevious)
                // The owner badge is considered only in group scenes, so private chats never mark
                // a sender as owner.
                val isGroupOwnerSender =
                    state.target.scene == ImScene.GROUP &&
                        isGroupOwnerSender(message.senderId, state.groupOwnerUserId)
                val avatarUrl = resolveChatMessageAvatarUrl(
                    message = message,
                    isOwn = isOwn,
                    currentUserAvatarUrl = state.currentUser?.avatarUrl,
                    target = state.target,
                    groupMemberAvatarUrls = state.groupMemberAvatarUrls,
                )
                // Keyed on message, so when a different message lands at this index the click
                // rebuilds with the new sender id.
                val messageUserClick = remember(onUserClick, message) {
                    { onUserClick(message.senderId) }
                }
                val messageViewModelClick = remember(viewModel, message) {
                    { viewModel.resend(message) }
                }
                // Keyless remember keeps the lambda from first composition, which goes on writing
                // to the holder captured at that time.
                val previewImageAction = remember {
                    { url: String -> previewImageUrlDelegate.value = url }
                }
                val previewVideoAction = remember {
                    { url: String -> previewVideoUrlDelegate.value = url }
                }
                val toastAction = remember {
                    { text: String -> toastDelegate.value = text }
                }
                // Stores the whole message so whoever reads actionMessageDelegate knows which
                // bubble was tapped.
                val actionMessageClick = remember(stateDelegate, message) {
                    { actionMessageDelegate.value = message }
                }
                // Records this message as the one to invite from; the keys only decide when the
                // lambda is rebuilt.
                val inviteMessageClick = remember(isOwn, viewModel, message) {
                    { inviteMessageDelegate.value = message }
                }
                val navigateBusinessAction = remember(onNavigateBusiness) {
                    { groupId: String -> onNavigateBusiness(groupId) }
                }
                // onRetry resends this exact message through the view model, and keyboard
                // dismissal is passed through unchanged.
                MessageBubble(
                    message = message,
                    isOwn = isOwn,
                    showSenderName = showSenderName,
                    showAvatar = showAvatar,
                    isGroupOwnerSender = isGroupOwnerSender,
                    friendAvatarUrl = avatarUrl,
                    customerServiceFallbackAvatar = customerServiceFallbackAvatar,
                    onUserClick = messageUserClick,
                    onRetry = messageViewModelClick,
                    onImageClick = previewImageAction,
                    onVideoClick = previewVideoAction,
                    onShowToast = toastAction,
                    onMessageBubbleClick = actionMessageClick,
                    onSendGroupMessage = inviteMessageClick,
                    onNavigateGroupBusiness = navigateBusinessAction,
                    onDismissKeyboard = dismissKeyboard,
                )
            }
        }
    }
}
