/*
 * Renders one archived customer-service message as a column: a hint line with sender and time, the
 * text body, then, if a media URL exists, an image, video or audio entry chosen by message type.
 * Image and video taps build handlers from the whole message and the shared preview delegate
 * state, while audio taps use only the URL.
 */
package com.garderex.userapp.feature.message

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import coil3.compose.AsyncImage
import com.garderex.userapp.core.im.ImMessage
import com.garderex.userapp.core.im.ImMessageType
import com.garderex.userapp.core.ui.theme.AppTypography

@Composable
private fun LegacyCustomerArchiveItem(
    message: ImMessage,
    previewDelegate: MutableState<PreviewImageDelegate?>
) {
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // The time comes from customerConversationTime, which returns an empty string for
        // out-of-range timestamps, so the line can end with a bare separator.
        Text(
            "${message.senderName} · ${customerConversationTime(message.timestamp)}",
            style = AppTypography.hint
        )
        Text(message.text, style = AppTypography.body)
        // Without a mediaUrl only the header and text show, and any other message type shows
        // nothing extra even when a URL is present.
        message.mediaUrl?.let { mediaUrl ->
            when (message.type) {
                ImMessageType.IMAGE -> AsyncImage(
                    model = mediaUrl,
                    contentDescription = "旧客服图片",
                    modifier = Modifier.fillMaxWidth().aspectRatio(4f / 3f).clickable(
                        onClick = remember(message) { PreviewImageClick(message, previewDelegate) }
                    )
                )
                ImMessageType.VIDEO -> Text(
                    "播放历史视频",
                    style = AppTypography.body,
                    modifier = Modifier.clickable(
                        onClick = remember(message) { PreviewVideoClick(message, previewDelegate) }
                    )
                )
                ImMessageType.AUDIO -> Text(
                    "播放历史语音",
                    style = AppTypography.body,
                    modifier = Modifier.clickable(
                        onClick = remember(mediaUrl) { PreviewAudioClick(mediaUrl) }
                    )
                )
                else -> Unit
            }
        }
    }
}
