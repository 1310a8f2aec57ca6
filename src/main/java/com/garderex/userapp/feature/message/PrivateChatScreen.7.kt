/*
 * Chooses how a chat message's content is drawn based on its type. Images, videos and voice clips
 * show their media when a URL exists. Emoji use a bundled drawable or a remote image, custom
 * messages become invite or business cards, and system messages get their own payload. Every
 * tappable media item shares one remembered lambda: it calls onRetry while status.canRetry holds,
 * and otherwise passes the URL to the matching open or play callback. Wherever no usable URL or
 * presentation exists, PendingMediaPayload draws message.text instead.
 */
package com.garderex.userapp.feature.message

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import com.garderex.userapp.core.im.ImMessage
import com.garderex.userapp.core.im.ImMessageType
import com.garderex.userapp.core.im.canRetry
import com.garderex.userapp.core.ui.emoji.beiXiaoBaoEmojiDrawable
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppShapes
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography
import org.jetbrains.compose.resources.painterResource
import userapp.shared.generated.resources.Res
import userapp.shared.generated.resources.audio

/**
 * These theme colors are aliased once at file level and used by the voice bubble. ChatOtherBubble
 * fills messages where isMine is false.
 */
private val ChatTextDark = AppColors.textBody
private val ChatGold = AppColors.actionGold
private val ChatOtherBubble = Color.White

// Renders the body of a chat message according to its type; media without a URL
// falls back to the pending placeholder, and failed sends retry on tap.
@Composable
private fun MessagePayload(
    message: ImMessage,
    isMine: Boolean,
    customerStyle: Boolean,
    onRetry: () -> Unit,
    onOpenImage: (String) -> Unit,
    onOpenVideo: (String) -> Unit,
    onPlayAudio: (String) -> Unit,
    onInvite: () -> Unit,
    onBusinessShortcut: (String) -> Unit,
) {
    // Types not listed below fall to the final branch, which shows the text as a pending payload
    // wrapped by retryIfFailed.
    when (message.type) {
        ImMessageType.IMAGE -> {
            // Only a null mediaUrl falls back to thumbnailUrl. A blank but non-null mediaUrl is
            // kept, so the isNullOrBlank check below sends it to the placeholder.
            val mediaUrl = message.mediaUrl ?: message.thumbnailUrl
            if (mediaUrl.isNullOrBlank()) {
                PendingMediaPayload(message.text, isMine, customerStyle, retryIfFailed(Modifier, message.status, onRetry))
            } else {
                val width = 160.dp
                // Width is fixed, so the height follows the ratio. With the 4f / 3f default, 160dp
                // wide gives 160 / (4/3) = 120dp tall.
                val ratio = mediaAspectRatio(message, 4f / 3f)
                val placeholderColor = Color(0xFFE8E8E8)
                // Keying on message and mediaUrl rebuilds the lambda when a new message instance
                // or URL arrives, so a tap never uses a stale status or link.
                val openImage = remember(message, mediaUrl, onRetry, onOpenImage) {
                    {
                        if (message.status.canRetry) onRetry() else onOpenImage(mediaUrl)
                    }
                }
                // The thumbnail is preferred for display, so mediaUrl only reaches onOpenImage.
                // Clip comes before background, so the grey loading fill has rounded corners.
                AsyncImage(
                    model = message.thumbnailUrl ?: mediaUrl,
                    contentDescription = "聊天图片",
                    modifier = Modifier
                        .width(width)
                        .aspectRatio(ratio)
                        .clip(AppShapes.image)
                        .background(placeholderColor)
                        .noRippleClickable(openImage),
                    contentScale = ContentScale.Crop,
                )
            }
        }

        ImMessageType.VIDEO -> {
            val mediaUrl = message.mediaUrl
            if (mediaUrl.isNullOrBlank()) {
                PendingMediaPayload(message.text, isMine, customerStyle, retryIfFailed(Modifier, message.status, onRetry))
            } else {
                val videoSize = 168.dp
                val ratio = mediaAspectRatio(message, 4f / 3f)
                val placeholderColor = Color(0xFF333333)
                // This uses the same tap rule as images: while canRetry is true, a tap resends
                // instead of opening the video.
                val openVideo = remember(message, mediaUrl, onRetry, onOpenVideo) {
                    {
                        if (message.status.canRetry) onRetry() else onOpenVideo(mediaUrl)
                    }
                }
                Box(
                    modifier = Modifier
                        .width(videoSize)
                        .aspectRatio(ratio)
                        .clip(AppShapes.card)
                        .background(placeholderColor)
                        .noRippleClickable(openVideo),
                    contentAlignment = Alignment.Center,
                ) {
                    // Without a thumbnail, only the dark placeholder box and the play badge are
                    // shown.
                    message.thumbnailUrl?.let { thumbnail ->
                        AsyncImage(
                            model = thumbnail,
                            contentDescription = "视频封面",
                            modifier = Modifier.fillMaxSize(),
                            contentScale = ContentScale.Crop,
                        )
                    }
                    // The badge is declared after the thumbnail, so it draws on top. The outer
                    // contentAlignment centres it.
                    Box(
                        modifier = Modifier
                            .size(42.dp)
                            .clip(AppShapes.circle)
                            .background(Color(0x99000000)),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text("▶", color = Color.White, style = AppTypography.keyData)
                    }
                }
            }
        }

        ImMessageType.AUDIO -> {
            val mediaUrl = message.mediaUrl
            if (mediaUrl.isNullOrBlank()) {
                PendingMediaPayload(message.text, isMine, customerStyle, retryIfFailed(Modifier, message.status, onRetry))
            } else {
                // Width grows 4dp per second, capped at 25 seconds. A duration of 0 counts as 1
                // and gives 80dp, 10s gives 116dp, and 25s or more stays at 176dp.
                val duration = message.durationSeconds.coerceAtLeast(1)
                val width = (76 + duration.coerceAtMost(25) * 4).dp
                val openAudio = remember(message, mediaUrl, onRetry, onPlayAudio) {
                    {
                        if (message.status.canRetry) onRetry() else onPlayAudio(mediaUrl)
                    }
                }
                // noRippleClickable comes before padding, so the whole pill, padding included,
                // takes the tap. Background also precedes padding, so the fill covers the full
                // width.
                Row(
                    modifier = Modifier
                        .width(width)
                        .clip(AppShapes.pill)
                        .background(if (isMine) ChatGold else ChatOtherBubble)
                        .noRippleClickable(openAudio)
                        .padding(horizontal = AppSpacing.medium, vertical = AppSpacing.small),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Image(painter = painterResource(Res.drawable.audio), contentDescription = "播放语音", modifier = Modifier.size(18.dp))
                    // The label shows the clamped value, so a 0-second clip reads as 1 second.
                    Text(
                        text = "$duration''",
                        color = ChatTextDark,
                        style = AppTypography.body,
                    )
                }
            }
        }

        ImMessageType.EMOJI -> {
            val mediaUrl = message.mediaUrl
            // A bundled drawable found through emojiKey takes priority over mediaUrl. If the key
            // is missing or beiXiaoBaoEmojiDrawable returns null, the URL branches decide. The as
            // String? cast throws ClassCastException if the stored value is not a String.
            val drawable = (message.customPayload["emojiKey"] as String?)?.let(::beiXiaoBaoEmojiDrawable)
            if (drawable != null) {
                val painter = painterResource(drawable)
                // A missing or blank emojiRemark falls back to the default content description.
                val remark = (message.customPayload["emojiRemark"] as String?).orEmpty()
                Image(
                    painter = painter,
                    contentDescription = remark.ifBlank { "贝小宝表情" },
                    modifier = retryIfFailed(Modifier.size(90.dp), message.status, onRetry),
                    contentScale = ContentScale.Fit,
                )
            } else if (mediaUrl.isNullOrBlank()) {
                PendingMediaPayload(message.text, isMine, customerStyle, retryIfFailed(Modifier, message.status, onRetry))
            } else {
                AsyncImage(
                    model = mediaUrl,
                    contentDescription = "表情",
                    modifier = retryIfFailed(Modifier.size(90.dp), message.status, onRetry),
                    contentScale = ContentScale.Fit,
                )
            }
        }

        ImMessageType.CUSTOM -> {
            // The presentation is computed even for invites. A customType of "invite" always wins
            // over any business presentation.
            val presentation = businessMessagePresentation(message)
            if (message.customType == "invite") {
                GroupInviteMessageCard(message, isMine, onInvite)
            } else if (presentation != null) {
                BusinessMessageCard(presentation, onBusinessShortcut)
            } else {
                // Unlike the other fallbacks, this placeholder gets a bare Modifier, so tapping it
                // never triggers onRetry.
                PendingMediaPayload(message.text, isMine, customerStyle, Modifier)
            }
        }

        // System messages receive neither onRetry nor any open callback, so they have no tap
        // behaviour here.
        ImMessageType.SYSTEM -> CustomerServiceSystemPayload(message, isMine, customerStyle)

        else -> PendingMediaPayload(message.text, isMine, customerStyle, retryIfFailed(Modifier, message.status, onRetry))
    }
}
