/*
 * Draws small chat-screen elements in Compose: a centered system notice, a sender header with a
 * name and an optional owner badge, and a send-status label for each message. Colors, shapes,
 * spacing and text styles come from the shared theme objects. The status label turns each
 * ImMessageStatus into text, and only the failed and unconfirmed states are clickable, where they
 * call the caller's retry callback.
 */
package com.garderex.userapp.feature.message

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.garderex.userapp.core.im.ImMessageStatus
import com.garderex.userapp.core.ui.theme.AppBorders
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppShapes
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography

/**
 * Internal so other files in the package can reuse the hint color; the other chat colors stay
 * private to this file.
 */
internal val ChatTextHint = AppColors.textHint
private val ChatGold = AppColors.actionGold
private val ChatOwnerBackground = Color(0xFFFFF9E8)
private val ChatOwnerText = AppColors.textGold

@Composable
internal fun ChatSystemMessage(text: String) {
    // Fills the width and centers its text, so the notice sits in the middle of the row no matter
    // who sent the messages around it.
    Text(
        text = text,
        modifier = Modifier.fillMaxWidth(),
        color = AppColors.textDisabled,
        textAlign = TextAlign.Center,
        style = AppTypography.hint
    )
}

/**
 * referenceStyle picks one of two header layouts: true gives a 17dp minimum height, no bottom
 * padding, hint typography and a tiny spacer after the row; false gives 16dp, micro bottom padding
 * and assistLabel typography.
 */
@Composable
private fun ChatSenderHeader(
    name: String,
    showOwnerBadge: Boolean,
    referenceStyle: Boolean
) {
    Row(
        modifier = Modifier
            .heightIn(min = if (referenceStyle) 17.dp else 16.dp)
            .padding(bottom = if (referenceStyle) AppSpacing.none else AppSpacing.micro),
        verticalAlignment = Alignment.CenterVertically
    ) {
        val style = if (referenceStyle) AppTypography.hint else AppTypography.assistLabel
        // maxLines = 1 stops a long name from wrapping and making the header taller.
        Text(
            text = name,
            color = ChatTextHint,
            style = style,
            lineHeight = AppTypography.proportionalLineHeight,
            maxLines = 1
        )
        if (showOwnerBadge) {
            Spacer(Modifier.width(AppSpacing.compact))
            // The badge is clipped and bordered with the same tag shape, so the fill and the
            // outline share one outline.
            Box(
                modifier = Modifier
                    .heightIn(min = 16.dp)
                    .clip(AppShapes.tag)
                    .background(ChatOwnerBackground)
                    .border(AppBorders.standard, ChatGold, AppShapes.tag)
                    .padding(horizontal = AppSpacing.compact),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = "群主",
                    color = ChatOwnerText,
                    style = AppTypography.assistLabel
                )
            }
        }
    }
    // This spacer is emitted next to the Row in the caller's layout, not inside it, so the gap it
    // adds follows the caller's arrangement.
    if (referenceStyle) {
        Spacer(Modifier.height(AppSpacing.tiny))
    }
}

@Composable
private fun MessageSendStatus(
    status: ImMessageStatus,
    onRetry: () -> Unit,
    modifier: Modifier = Modifier
) {
    when (status) {
        ImMessageStatus.SENDING -> Text(
            text = "发送中",
            modifier = modifier,
            color = ChatTextHint,
            style = AppTypography.assistLabel
        )
        // FAILED and UNCONFIRMED both call onRetry through noRippleClickable; their two-line texts
        // are end-aligned.
        ImMessageStatus.FAILED -> Text(
            text = "发送失败\n点击重试",
            modifier = modifier.noRippleClickable(onRetry),
            color = Color(0xFFF52929),
            style = AppTypography.assistLabel,
            textAlign = TextAlign.End
        )
        ImMessageStatus.UNCONFIRMED -> Text(
            text = "发送待确认\n点击恢复",
            modifier = modifier.noRippleClickable(onRetry),
            color = ChatTextHint,
            style = AppTypography.assistLabel,
            textAlign = TextAlign.End
        )
        ImMessageStatus.RECOVERING -> Text(
            text = "正在恢复",
            modifier = modifier,
            color = ChatTextHint,
            style = AppTypography.assistLabel
        )
        // A sent message shows no status label at all.
        ImMessageStatus.SENT -> Unit
    }
}
