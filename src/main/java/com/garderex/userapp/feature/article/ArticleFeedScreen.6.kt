/*
 * Renders one article as a tappable card in two layouts picked by ArticleFeedVisualStyle.
 * FOLLOWING gets a fixed-height cover, a deeper shadow, wider padding and up to three title lines;
 * every other style gets an id-based cover ratio and tighter spacing. Card taps, long presses,
 * author taps and like taps are all handed back through callbacks. The card holds no state beyond
 * one remembered interaction source, so the like icon and count come only from the Article passed
 * in.
 */
package com.garderex.userapp.feature.article

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import com.garderex.userapp.core.image.rememberCachedUrlImage
import com.garderex.userapp.core.ui.OfficialAccountBadge
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppElevation
import com.garderex.userapp.core.ui.theme.AppShapes
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography
import com.garderex.userapp.domain.model.Article
import org.jetbrains.compose.resources.painterResource
import userapp.shared.generated.resources.Res
import userapp.shared.generated.resources.article_video_play
import userapp.shared.generated.resources.art_like
import userapp.shared.generated.resources.art_like_active

/**
 * Shorthand for the theme colors used below; LikeGray colors the like count in both liked and
 * unliked states, not just the idle icon.
 */
private val TextDark = AppColors.textPrimary
private val TextGray = AppColors.textSecondary
private val LikeRed = AppColors.likeActive
private val LikeGray = AppColors.textHint

// Card for one article: cover, title, author row and like control.
@Composable
private fun ArticleCard(
    article: Article,
    visualStyle: ArticleFeedVisualStyle,
    onUserClick: () -> Unit,
    onClick: () -> Unit,
    onLongClick: () -> Unit,
    onLikeClick: () -> Unit
) {
    // Any style other than FOLLOWING gets the compact staggered layout; this one flag drives the
    // shadow, cover size, padding and title line limit.
    val isFollow = visualStyle == ArticleFeedVisualStyle.FOLLOWING
    // Clip comes after shadow so the shadow is not cut away, and before background and
    // combinedClickable so the surface fill and the press ripple follow the card shape.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .shadow(
                if (isFollow) AppElevation.medium else AppElevation.low,
                AppShapes.card,
                ambientColor = Color.Black.copy(alpha = if (isFollow) 0.04f else 0.05f),
                spotColor = Color.Black.copy(alpha = if (isFollow) 0.04f else 0.05f)
            )
            .clip(AppShapes.card)
            .background(AppColors.surface)
            .combinedClickable(onClick = onClick, onLongClick = onLongClick)
    ) {
        Box(
            modifier = if (isFollow) {
                Modifier
                    .fillMaxWidth()
                    .height(220.dp)
            } else {
                // Vary the cover height by article id for a staggered look
                val ratio = when (article.id % 3) {
                    0L -> 1f
                    1L -> 0.75f
                    else -> 0.8f
                }
                Modifier
                    .fillMaxWidth()
                    .aspectRatio(ratio)
            }
        ) {
            // The cover fills the box and is cropped to it; the cardTop shape rounds only the top
            // corners where the image meets the card edge.
            AsyncImage(
                model = article.coverImage.rememberCachedUrlImage(),
                contentDescription = null,
                modifier = Modifier
                    .fillMaxSize()
                    .clip(AppShapes.cardTop),
                contentScale = ContentScale.Crop
            )
            // The play badge appears only for video articles and sits over the cover's top-right
            // corner. It has no click handler of its own, so a tap on it reaches the card's
            // onClick.
            if (article.isVideo) {
                Box(
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .padding(top = AppSpacing.tiny, end = AppSpacing.small)
                        .size(25.dp)
                        .clip(AppShapes.circle)
                        .background(Color.Black.copy(alpha = 0.3f)),
                    contentAlignment = Alignment.Center
                ) {
                    Image(
                        painter = painterResource(Res.drawable.article_video_play),
                        contentDescription = "播放视频",
                        modifier = Modifier.size(11.dp)
                    )
                }
            }
        }
        // FOLLOWING cards use medium inner padding, all others small.
        Column(modifier = if (isFollow) Modifier.padding(AppSpacing.medium) else Modifier.padding(AppSpacing.small)) {
            Text(
                text = article.title,
                color = TextDark,
                style = AppTypography.sectionTitle,
                fontWeight = FontWeight.Bold,
                lineHeight = AppTypography.sectionTitle.lineHeight,
                maxLines = if (isFollow) 3 else 2,
                overflow = TextOverflow.Ellipsis
            )
            Spacer(modifier = Modifier.height(AppSpacing.small))
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                // weight(1f) gives the author area all width the like control leaves, so a long
                // name is shortened rather than pushing the count off the card. Its own clickable
                // catches taps here and sends them to onUserClick instead of the card's onClick.
                Row(
                    modifier = Modifier
                        .weight(1f)
                        .clickable(onClick = onUserClick),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    AsyncImage(
                        model = article.authorAvatar.rememberCachedUrlImage(),
                        contentDescription = null,
                        modifier = Modifier.size(20.dp).clip(AppShapes.circle),
                        contentScale = ContentScale.Crop
                    )
                    Spacer(modifier = Modifier.width(AppSpacing.tiny))
                    // Weighting the name as well keeps the avatar at its size and leaves room for
                    // the badge after a shortened name.
                    Text(
                        text = article.authorName,
                        modifier = Modifier.weight(1f),
                        color = TextGray,
                        style = AppTypography.assistLabel,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                    OfficialAccountBadge(userId = article.userId)
                }
                // remember keeps one interaction source across recompositions; together with
                // indication = null the like tap shows no ripple.
                val interaction = remember { MutableInteractionSource() }
                // The click label switches with liked so screen readers announce "取消点赞" on a liked
                // article and "点赞" otherwise. Padding follows clickable, so the padded area is
                // part of the tap target; no end padding keeps the icon flush with the card's
                // inner right edge.
                Row(
                    modifier = Modifier
                        .clickable(
                            interactionSource = interaction,
                            indication = null,
                            onClickLabel = if (article.liked) "取消点赞" else "点赞",
                            onClick = onLikeClick
                        )
                        .padding(
                            start = AppSpacing.compact,
                            top = AppSpacing.compact,
                            bottom = AppSpacing.compact
                        ),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The drawable and its tint both switch on liked, with the tint setting the
                    // final color: red when liked, hint gray when not.
                    Image(
                        painter = painterResource(if (article.liked) Res.drawable.art_like_active else Res.drawable.art_like),
                        contentDescription = null,
                        modifier = Modifier.size(12.dp),
                        colorFilter = ColorFilter.tint(if (article.liked) LikeRed else LikeGray)
                    )
                    Spacer(modifier = Modifier.width(AppSpacing.micro))
                    // The count always uses LikeGray; only the icon shows the liked state.
                    Text(text = formatCount(article.likeCount), color = LikeGray, style = AppTypography.assistLabel)
                }
            }
        }
    }
}
