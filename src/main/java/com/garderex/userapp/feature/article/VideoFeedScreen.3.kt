/*
 * Draws one full-screen page of a vertical video feed from a VideoArticle. Every value and action
 * comes in as a parameter, so playback, comment text, submit state and like or collect counts are
 * all held and changed by the caller through the callbacks. Only the page marked active composes
 * the network player; any other page shows the article's cover image. A see-through overlay
 * covering the page toggles playback, and the bottom panel holds the author row, the caption, the
 * comment input with its send button and the like, collect and comment counters.
 */
package com.garderex.userapp.feature.article

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import com.garderex.userapp.core.platform.NetworkVideoPlayer
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppShapes
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography
import com.garderex.userapp.domain.model.VideoArticle
import org.jetbrains.compose.resources.painterResource
import userapp.shared.generated.resources.Res
import userapp.shared.generated.resources.article_video_play
import userapp.shared.generated.resources.video_collect
import userapp.shared.generated.resources.video_collect_active
import userapp.shared.generated.resources.video_comment
import userapp.shared.generated.resources.video_like
import userapp.shared.generated.resources.video_like_active

/**
 * Fill colour of the send button.
 */
private val VideoGold = Color(0xFFF8C008)

// Full-screen page for one video: the player or cover, the user row, the caption,
// the comment input and the like, collect and comment actions.
@Composable
private fun VideoPage(
    article: VideoArticle,
    isActive: Boolean,
    isPlaying: Boolean,
    commentText: String,
    commentSubmitting: Boolean,
    onTogglePlayback: () -> Unit,
    onCommentTextChange: (String) -> Unit,
    onSendComment: () -> Unit,
    onLike: () -> Unit,
    onCollect: () -> Unit,
    onComments: () -> Unit,
    onUserClick: () -> Unit,
) {
    Box(
        modifier = Modifier.fillMaxSize().background(Color.Black),
        contentAlignment = Alignment.TopStart,
    ) {
        // Pages that are not active get a still cover image in place of a player, so only the
        // active page composes NetworkVideoPlayer.
        if (isActive) {
            NetworkVideoPlayer(
                article.videoUrl,
                Modifier.fillMaxSize(),
                isPlaying,
                false,
                true,
            )
        } else {
            AsyncImage(
                model = article.coverImage,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Fit,
            )
        }
        // Sits after the media in the Box, so it is drawn above it and a tap anywhere on the video
        // calls onTogglePlayback. The bottom Column is drawn later still, so its own tap targets
        // sit above this overlay.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .noRippleClickable(onTogglePlayback),
        )
        // Depends only on isPlaying, so an inactive page that is not playing shows the play icon
        // over its cover.
        if (!isPlaying) {
            Image(
                painter = painterResource(Res.drawable.article_video_play),
                contentDescription = "播放",
                modifier = Modifier.align(Alignment.Center).size(62.dp),
            )
        }

        // The background comes before navigationBarsPadding, so the dim band also covers the
        // system navigation bar area while the content stays above it. The padding gives a large
        // start inset and medium top, end and bottom insets.
        Column(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .background(Color.Black.copy(alpha = 0.34f))
                .navigationBarsPadding()
                .padding(AppSpacing.large, AppSpacing.medium, AppSpacing.medium, AppSpacing.medium),
        ) {
            // The avatar and name form a single tap target for onUserClick.
            Row(
                modifier = Modifier.noRippleClickable(onUserClick),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                AsyncImage(
                    model = article.userAvatar,
                    contentDescription = null,
                    modifier = Modifier.size(40.dp).clip(AppShapes.circle),
                    contentScale = ContentScale.Crop,
                )
                Spacer(Modifier.width(AppSpacing.small))
                // A long name is cut to one line with an ellipsis, so the row keeps its height.
                Text(
                    article.userName,
                    color = Color.White,
                    style = AppTypography.pageTitle,
                    fontWeight = FontWeight.SemiBold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
            }
            Spacer(Modifier.height(AppSpacing.small))
            // The caption is capped at three lines, with an ellipsis on overflow.
            Text(
                article.content,
                color = Color.White,
                style = AppTypography.body,
                overflow = TextOverflow.Ellipsis,
                maxLines = 3,
            )
            Spacer(Modifier.height(AppSpacing.medium))
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(AppSpacing.tiny),
            ) {
                // weight(1f) lets the input take whatever width is left after the 64dp send button
                // and the three action items. spacedBy puts a tiny gap between each item.
                VideoCommentInput(
                    commentText,
                    onCommentTextChange,
                    onSendComment,
                    Modifier.weight(1f).height(46.dp),
                )
                // heightIn(min = 46.dp) matches the input's height. The click lambda is remembered
                // with commentSubmitting as a key, so it is rebuilt whenever that flag changes.
                // Without that key, the old lambda would keep an out-of-date value of the flag.
                Box(
                    modifier = Modifier
                        .width(64.dp)
                        .heightIn(min = 46.dp)
                        .clip(AppShapes.card)
                        .background(VideoGold)
                        .noRippleClickable(
                            remember(onSendComment, commentSubmitting) {
                                // Ignore taps while a comment is being submitted
                                { if (!commentSubmitting) onSendComment() }
                            },
                        ),
                    contentAlignment = Alignment.Center,
                ) {
                    Text("发送", style = AppTypography.compactAction, color = Color.White, fontWeight = FontWeight.SemiBold)
                }
                // Both the icon and the tint switch on article.liked, so a liked article shows the
                // active icon in AppColors.likeActive.
                VideoAction(if (article.liked) Res.drawable.video_like_active else Res.drawable.video_like, article.likeCount, "点赞", if (article.liked) AppColors.likeActive else Color.White, onLike)
                // Only the icon changes with article.collected. No tint is given, so VideoAction
                // falls back on its parameter default.
                VideoAction(if (article.collected) Res.drawable.video_collect_active else Res.drawable.video_collect, article.collectCount, "收藏", onClick = onCollect)
                VideoAction(Res.drawable.video_comment, article.commentCount, "评论", onClick = onComments)
            }
            Spacer(Modifier.height(AppSpacing.small))
            // A 2dp grey strip across the full width of the panel, under the action row.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(2.dp)
                    .background(Color(0xFF8A8A8A)),
            )
        }
    }
}
