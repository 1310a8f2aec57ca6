/*
 * Renders a group-chat invitation as a tappable card inside a private chat, using only an
 * ImMessage's customPayload map and senderName. The top row shows the group avatar, the group name
 * and a subtitle about who invited whom. A full-width divider follows, then a footer with a fixed
 * label and an action label. The isMine flag switches both the subtitle and the action text, and a
 * tap anywhere on the card calls onClick through noRippleClickable.
 */
package com.garderex.userapp.feature.message

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import com.garderex.userapp.core.im.ImMessage
import com.garderex.userapp.core.ui.theme.AppBorders
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppShapes
import com.garderex.userapp.core.ui.theme.AppSizes
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography
import org.jetbrains.compose.resources.painterResource
import userapp.shared.generated.resources.Res
import userapp.shared.generated.resources.figma_message_group_vector

private val ChatTextDark = AppColors.textBody
private val ChatTextHint = AppColors.textHint
private val ChatDivider = AppColors.divider
/**
 * The only literal colour here. It fills the 44 dp avatar box, so it shows behind the fallback
 * icon and anywhere the remote image does not cover.
 */
private val ChatOwnerBackground = Color(0xFFFFF9E8)
private val ChatOwnerText = AppColors.textGold

@Composable
private fun GroupInviteMessageCard(
    message: ImMessage,
    isMine: Boolean,
    onClick: () -> Unit,
) {
    // The ifBlank handles a present-but-blank value and the elvis handles a missing key, so both
    // cases show the default group label.
    val groupName = message.customPayload["groupName"]?.ifBlank { "群聊" } ?: "群聊"
    // The name is resolved in order: payload ownerName if not blank, then senderName if not blank,
    // then the default label. For example, ownerName = "" and senderName = "A" gives "A". The same
    // fallback appears on both branches so a blank key and a missing key behave alike.
    val ownerName = message.customPayload["ownerName"]?.ifBlank {
        message.senderName.ifBlank { "好友" }
    } ?: message.senderName.ifBlank { "好友" }
    // widthIn caps the card at 248 dp. Clip comes before background so the surface colour takes
    // the card shape.
    Column(
        modifier = Modifier
            .widthIn(max = 248.dp)
            .clip(AppShapes.card)
            .background(AppColors.surface)
            .noRippleClickable(onClick = onClick),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(AppSpacing.medium),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            val groupAvatarUrl = message.customPayload["groupAvatarUrl"]
            Box(
                modifier = Modifier
                    .size(44.dp)
                    .clip(AppShapes.card)
                    .background(ChatOwnerBackground),
                contentAlignment = Alignment.Center,
            ) {
                // isNullOrBlank treats a missing key and an empty URL alike, so either case falls
                // back to the tinted vector icon.
                if (!groupAvatarUrl.isNullOrBlank()) {
                    AsyncImage(
                        model = groupAvatarUrl,
                        contentDescription = "群头像",
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop,
                    )
                } else {
                    Icon(
                        painter = painterResource(Res.drawable.figma_message_group_vector),
                        contentDescription = null,
                        modifier = Modifier.size(AppSizes.icon),
                        tint = ChatOwnerText,
                    )
                }
            }
            Spacer(modifier = Modifier.width(AppSpacing.small))
            // weight(1f) gives the text column the width left after the avatar and spacer. This
            // lets maxLines = 1 with an ellipsis cut off long names inside the card.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = groupName,
                    color = ChatTextDark,
                    style = AppTypography.sectionTitle,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Spacer(modifier = Modifier.height(AppSpacing.tiny))
                // Own messages say you invited the other party. Received messages name the inviter
                // resolved above.
                Text(
                    text = if (isMine) "你邀请对方加入群聊" else "$ownerName 邀请你加入群聊",
                    color = ChatTextHint,
                    style = AppTypography.hint,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        // A plain box stands in as the divider: full width, with AppBorders.divider as its
        // thickness.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(AppBorders.divider)
                .background(ChatDivider),
        )
        // SpaceBetween pins the fixed caption to the left edge and the action label to the right
        // edge.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = AppSpacing.medium, vertical = AppSpacing.compact),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = "群聊邀请",
                color = ChatTextHint,
                style = AppTypography.hint,
            )
            // The sender sees an enter-group action and the receiver sees a view-invitation
            // action. Both use the gold accent colour.
            Text(
                text = if (isMine) "进入群聊" else "查看邀请",
                color = ChatOwnerText,
                style = AppTypography.hint,
            )
        }
    }
}
