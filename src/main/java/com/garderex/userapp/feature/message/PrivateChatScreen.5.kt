/*
 * Renders one chat message row, with the layout mirrored by whether the current user sent the
 * message. A recalled message becomes a single centered hint line. Any other message becomes a
 * Row: for incoming messages the avatar comes first, then the content. For outgoing messages the
 * order is an optional send-status indicator, the content, then the avatar. Every callback handed
 * down to MessageSendStatus and MessagePayload is wrapped so that onDismissKeyboard runs before
 * the caller's action.
 */
package com.garderex.userapp.feature.message

import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.garderex.userapp.core.im.ImMessage
import com.garderex.userapp.core.im.ImMessageStatus
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography
import org.jetbrains.compose.resources.DrawableResource

/**
 * Theme hint color; here it is used only for the recalled-message notice.
 */
private val ChatTextHint = AppColors.textHint

/**
 * customerStyle has three effects: it enlarges avatars from 36.dp to 38.dp, it turns on compact
 * payload rendering, and it sends the inverted flag to ChatAvatar and ChatSenderHeader.
 */
@Composable
private fun MessageBubble(
    message: ImMessage,
    isMine: Boolean,
    customerStyle: Boolean,
    showSenderIdentity: Boolean,
    showOwnerBadge: Boolean,
    avatarUrl: String,
    customerServiceFallbackAvatar: DrawableResource,
    onAvatarClick: () -> Unit,
    onRetry: () -> Unit,
    onOpenImage: (String) -> Unit,
    onOpenVideo: (String) -> Unit,
    onPlayAudio: (String) -> Unit,
    onMore: () -> Unit,
    onInvite: () -> Unit,
    onBusinessShortcut: (String) -> Unit,
    onDismissKeyboard: () -> Unit
) {
    // Recalled messages skip avatars, status, payload and all click handling, and the early return
    // ends the composable here. The notice text depends only on isMine.
    if (message.recalled) {
        Text(
            if (isMine) "你撤回了一条消息" else "对方撤回了一条消息",
            modifier = Modifier.fillMaxWidth(),
            style = AppTypography.hint,
            color = ChatTextHint,
            textAlign = TextAlign.Center
        )
        return
    }
    // This size is used only by the placeholder Spacers when showSenderIdentity is false. The
    // blank gap then lines up with bubbles that do show an avatar.
    val avatarSize = if (customerStyle) 38.dp else 36.dp
    // Every interaction with the bubble first dismisses the keyboard.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .combinedClickable(
                onClick = onDismissKeyboard,
                onLongClick = {
                    onDismissKeyboard()
                    onMore()
                }
            ),
        horizontalArrangement = if (isMine) Arrangement.End else Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // For incoming messages the left side holds the avatar, or an empty square of the same
        // size, then a small gap.
        if (!isMine) {
            if (showSenderIdentity) {
                // Only incoming avatars get the fallback drawable and a click handler. The
                // outgoing avatar below passes null for both.
                ChatAvatar(avatarUrl, message.senderName, !customerStyle, customerServiceFallbackAvatar, onAvatarClick)
            } else {
                Spacer(Modifier.size(avatarSize))
            }
            Spacer(Modifier.width(AppSpacing.small))
        }
        // Any status other than SENT, including a failed one, puts an indicator to the left of an
        // outgoing bubble, centered vertically. A SENT message shows nothing here.
        if (isMine && message.status != ImMessageStatus.SENT) {
            MessageSendStatus(
                status = message.status,
                modifier = Modifier.align(Alignment.CenterVertically),
                onRetry = {
                    onDismissKeyboard()
                    onRetry()
                }
            )
            Spacer(Modifier.width(AppSpacing.compact))
        }
        Column(
            horizontalAlignment = if (isMine) Alignment.End else Alignment.Start
        ) {
            // The header appears only for incoming messages that show identity and have a
            // non-blank name. A name made only of spaces hides it.
            if (!isMine && showSenderIdentity && !message.senderName.isBlank()) {
                ChatSenderHeader(message.senderName, showOwnerBadge, !customerStyle)
            }
            MessagePayload(
                message = message,
                isMine = isMine,
                compact = customerStyle,
                onRetry = {
                    onDismissKeyboard()
                    onRetry()
                },
                onOpenImage = {
                    onDismissKeyboard()
                    onOpenImage(it)
                },
                onOpenVideo = {
                    onDismissKeyboard()
                    onOpenVideo(it)
                },
                onPlayAudio = {
                    onDismissKeyboard()
                    onPlayAudio(it)
                },
                onInvite = {
                    onDismissKeyboard()
                    onInvite()
                },
                onBusinessShortcut = {
                    onDismissKeyboard()
                    onBusinessShortcut(it)
                }
            )
        }
        // For outgoing messages the avatar slot sits on the right, mirroring the incoming layout,
        // with the same placeholder rule.
        if (isMine) {
            Spacer(Modifier.width(AppSpacing.small))
            if (showSenderIdentity) {
                ChatAvatar(avatarUrl, message.senderName, !customerStyle, null, null)
            } else {
                Spacer(Modifier.size(avatarSize))
            }
        }
    }
}
