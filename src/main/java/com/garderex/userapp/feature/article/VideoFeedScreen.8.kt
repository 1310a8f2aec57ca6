/*
 * Renders one article comment in Compose from its ArticleComment fields. An avatar column sits
 * beside a text column holding the name, the content, a shortened timestamp and the replies.
 * Colours, spacing, shapes and type styles come from the app theme objects, apart from two fixed
 * grey literals.
 */
package com.garderex.userapp.feature.article

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppShapes
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography
import com.garderex.userapp.domain.model.ArticleComment

// Draws a single comment row: the commenter's avatar, name, text, time, and any replies beneath it.
@Composable
private fun VideoCommentRow(comment: ArticleComment) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(horizontal = AppSpacing.large, vertical = AppSpacing.small),
        horizontalAlignment = Alignment.Start
    ) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
            // The avatar loads asynchronously from the userAvatar URL with no content description,
            // and is cropped to fill a 34dp circle.
            AsyncImage(
                comment.userAvatar, null,
                Modifier.size(34.dp).clip(AppShapes.circle),
                contentScale = ContentScale.Crop
            )
            Spacer(Modifier.width(AppSpacing.small))
            // weight(1f) gives the text column all width left after the avatar and spacer, so long
            // content wraps instead of overflowing the row.
            Column(Modifier.weight(1f)) {
                Text(comment.userName, style = AppTypography.body, color = AppColors.textHint)
                Spacer(Modifier.height(AppSpacing.micro))
                Text(
                    comment.content,
                    style = AppTypography.body,
                    color = AppColors.textBody,
                    lineHeight = AppTypography.body.lineHeight
                )
                Spacer(Modifier.height(AppSpacing.tiny))
                // take(16) keeps at most the first 16 characters of createTime; shorter strings,
                // including an empty one, pass through unchanged.
                Text(comment.createTime.take(16), style = AppTypography.assistLabel, color = Color(0xFFB5B5B5))
                // Replies render only one level deep, each as a single row; an empty replyList
                // adds nothing below the timestamp.
                comment.replyList.forEach { reply ->
                    Row(Modifier.padding(top = AppSpacing.small), verticalAlignment = Alignment.Top) {
                        Text(reply.userName, style = AppTypography.hint, color = AppColors.textHint)
                        // The full-width colon prefix visually joins this text to the name drawn
                        // beside it in the same row.
                        Text("：${reply.content}", style = AppTypography.hint, color = Color(0xFF555555))
                    }
                }
            }
        }
    }
}
