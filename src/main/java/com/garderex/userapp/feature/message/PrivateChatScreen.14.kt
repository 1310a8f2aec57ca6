/*
 * Supplies shared pieces for the private chat screen: a full-screen black overlay for viewing
 * media with a corner close button, a tip pinned near the bottom, and click modifiers without a
 * ripple. The pure helpers make list layout choices from message timestamps and senders.
 * shouldShowTime adds a time separator after gaps of more than five minutes.
 * shouldMergeChatMessages joins consecutive text messages from one user that are at most five
 * minutes apart, comparing senders through sameUser. Avatar lookup falls back from the message
 * itself to the current user, then to the group member map or the conversation target.
 */
package com.garderex.userapp.feature.message

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.garderex.userapp.core.im.ImMessage
import com.garderex.userapp.core.im.ImMessageStatus
import com.garderex.userapp.core.im.ImMessageType
import com.garderex.userapp.core.im.ImScene
import com.garderex.userapp.core.im.ImTarget
import com.garderex.userapp.core.im.canRetry
import com.garderex.userapp.core.im.normalizeImUserId
import com.garderex.userapp.core.ui.AppTip
import com.garderex.userapp.core.ui.theme.AppShapes
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography

// ── 媒体图片预览（全屏查看图片）──────────────────────────────────────

@Composable
private fun MediaPreviewOverlay(
    onDismiss: () -> Unit,
    content: @Composable BoxScope.() -> Unit
) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black),
        contentAlignment = Alignment.Center
    ) {
        // Content is drawn first so that the close button declared after it stacks on top of the
        // media.
        content()

        // 关闭按钮
        Box(
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(AppSpacing.large)
                .size(38.dp)
                .clip(AppShapes.circle)
                .background(Color(0x99000000))
                .noRippleClickable(onDismiss),
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = "×",
                color = Color.White,
                style = AppTypography.largeSymbol,
                fontWeight = FontWeight.Light
            )
        }
    }
}

// ── Toast ─────────────────────────────────────────────────────────────────────

@Composable
private fun BoxScope.ToastMessage(message: String) {
    // The 72dp bottom padding lifts the tip above the bottom edge of the enclosing box.
    AppTip(
        text = message,
        modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = 72.dp)
    )
}

// ── 辅助函数 ──────────────────────────────────────────────────────────────────

/** 判断相邻消息间是否需要插入时间分隔（间隔超过 5 分钟）*/
internal fun shouldShowTime(messages: List<ImMessage>, index: Int): Boolean {
    // The first message always gets a separator, and index must lie within the bounds of messages.
    if (index == 0) return true
    // The comparison is strictly greater than 300000 ms, so a gap of exactly five minutes shows no
    // separator.
    return messages[index].timestamp - messages[index - 1].timestamp > 5 * 60 * 1000L
}

/** 合并连续同侧文本消息样式：同发送者且 5 分钟内只在左侧/右侧连续显示。 */
fun shouldMergeChatMessages(previous: ImMessage, current: ImMessage): Boolean {
    val interval = current.timestamp - previous.timestamp
    // The range starts at 0, so a message timestamped earlier than its predecessor is never
    // merged, while a gap of exactly 300000 ms still merges.
    return previous.type == ImMessageType.TEXT &&
        current.type == ImMessageType.TEXT &&
        sameUser(previous.senderId, current.senderId) &&
        interval in 0..(5 * 60 * 1000L)
}

/** 解析消息气泡头像 URL，优先使用本条消息自带头像 */
fun resolveChatMessageAvatarUrl(
    message: ImMessage,
    isMine: Boolean,
    currentUserAvatarUrl: String?,
    target: ImTarget,
    groupMemberAvatarUrls: Map<Long, String>
): String? {
    message.senderAvatarUrl?.takeIf { it.isNotBlank() }?.let { return it }
    // For your own messages, a blank current avatar returns null without trying the group map or
    // the target.
    if (isMine) return currentUserAvatarUrl?.takeIf { it.isNotBlank() }

    return if (target.scene == ImScene.GROUP) {
        // Group avatars are keyed by the normalized id, and an id that normalizeImUserId maps to
        // null yields no avatar.
        normalizeImUserId(message.senderId)?.let { userId -> groupMemberAvatarUrls[userId]?.takeIf { it.isNotBlank() } }
    } else {
        target.avatarUrl?.takeIf { it.isNotBlank() }
    }
}

/** 将毫秒时间戳格式化为 HH:MM 文本 */
internal fun formatChatTime(timestamp: Long): String {
    // Zero or negative timestamps render as empty text.
    if (timestamp <= 0L) return ""
    val minutes = timestamp / 60_000
    // Hours and minutes come from plain division of the epoch milliseconds. For example, 3723000
    // ms gives 62 minutes, which is hour 1 and minute 2, so the text is "01:02".
    val hour = (minutes / 60) % 24
    val minute = minutes % 60
    return "${hour.toString().padStart(2, '0')}:${minute.toString().padStart(2, '0')}"
}

/** 去掉环境前缀后比较两个用户 ID 是否为同一用户 */
internal fun sameUser(left: String?, right: String?): Boolean {
    fun normalize(id: String?): String = id.orEmpty()
        .removePrefix("formal-")
        .removePrefix("test-")
        .removePrefix("local-")

    // Two null or blank ids never count as the same user. Prefixes are stripped in order, so
    // "test-42" and "local-42" match.
    return normalize(left).isNotBlank() && normalize(left) == normalize(right)
}

private fun ImMessage.mediaAspectRatio(fallback: Float): Float {
    return when {
        // For example, 1920x1080 gives about 1.78, which is clamped to 1.6, and a zero width or
        // height uses the fallback.
        mediaWidth > 0 && mediaHeight > 0 -> (mediaWidth.toFloat() / mediaHeight.toFloat()).coerceIn(0.72f, 1.6f)
        else -> fallback
    }
}

// ── 可点击辅助修饰符 ──────────────────────────────────────────────────────────

@Composable
private fun Modifier.retryIfFailed(status: ImMessageStatus, onRetry: () -> Unit): Modifier =
    if (status.canRetry) noRippleClickable(onRetry) else this

/**
 * Remembering the interaction source keeps it stable across recompositions, and a null indication
 * removes the ripple.
 */
@Composable
private fun Modifier.noRippleClickable(onClick: () -> Unit): Modifier {
    return clickable(
        interactionSource = remember { MutableInteractionSource() },
        indication = null,
        onClick = onClick
    )
}
