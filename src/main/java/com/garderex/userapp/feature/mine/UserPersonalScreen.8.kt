/*
 * Draws the parts of a profile screen: an article card, centered error and empty-state messages,
 * and two text formatters. The card reads everything it shows from the Article passed in. It shows
 * a cropped cover, a title of up to two lines, and the author's avatar, name and badge. It ends
 * with a like icon and count whose look depends on the liked flag. Clicks anywhere on the card go
 * to onClick through noRippleClickable.
 */
package com.garderex.userapp.feature.mine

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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import com.garderex.userapp.core.ui.OfficialAccountBadge
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppElevation
import com.garderex.userapp.core.ui.theme.AppShapes
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography
import com.garderex.userapp.domain.model.Article
import org.jetbrains.compose.resources.painterResource
import userapp.shared.generated.resources.Res
import userapp.shared.generated.resources.art_like
import userapp.shared.generated.resources.art_like_active

/**
 * The card title uses this color. It holds the theme's primary text color.
 */
private val ProfileText = AppColors.textPrimary

@Composable
private fun ProfileNoteCard(article: Article, coverHeight: Dp, onClick: () -> Unit) {
    // Order matters here. The shadow comes before clip so it is not cut off by the card shape.
    // Clip comes before background so the surface fill follows the card corners. The click
    // modifier comes last so the whole card takes clicks.
    Column(
        Modifier
            .fillMaxWidth()
            .shadow(
                elevation = AppElevation.medium,
                shape = AppShapes.card,
                ambientColor = Color(0x0A000000),
                spotColor = Color(0x0A000000),
            )
            .clip(AppShapes.card)
            .background(AppColors.surface)
            .noRippleClickable(onClick),
    ) {
        // The caller sets the cover height, so covers can differ from card to card. Crop fills
        // that box and cuts off any part of the image that overflows.
        AsyncImage(
            model = article.coverImage,
            contentDescription = article.title,
            contentScale = ContentScale.Crop,
            modifier = Modifier
                .fillMaxWidth()
                .height(coverHeight),
        )
        // The text area is at least 80dp tall even when the title is short.
        Column(
            Modifier
                .fillMaxWidth()
                .heightIn(min = 80.dp)
                .padding(AppSpacing.small),
            verticalArrangement = Arrangement.spacedBy(AppSpacing.small),
        ) {
            // The title gets at least 36dp, so the author row below does not move up when the
            // title is short.
            Box(
                Modifier
                    .fillMaxWidth()
                    .heightIn(min = 36.dp),
            ) {
                Text(
                    article.title,
                    style = AppTypography.sectionTitle,
                    color = ProfileText,
                    fontWeight = FontWeight.Bold,
                    lineHeight = AppTypography.sectionTitle.lineHeight,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                AsyncImage(
                    model = article.authorAvatar,
                    contentDescription = null,
                    contentScale = ContentScale.Crop,
                    modifier = Modifier
                        .size(16.dp)
                        .clip(AppShapes.circle),
                )
                Spacer(Modifier.width(AppSpacing.tiny))
                // The weighted inner row takes the width left after the avatar and the like
                // pieces. A long author name is shortened with an ellipsis instead of pushing the
                // like count out. The name is weighted too, so the badge stays next to it.
                Row(Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        article.authorName,
                        style = AppTypography.assistLabel,
                        color = AppColors.textSecondary,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.weight(1f),
                    )
                    OfficialAccountBadge(article.userId)
                }
                // The liked flag picks the icon here and the count color below.
                Image(
                    painterResource(if (article.liked) Res.drawable.art_like_active else Res.drawable.art_like),
                    contentDescription = null,
                    modifier = Modifier.size(11.dp),
                )
                Spacer(Modifier.width(AppSpacing.micro))
                Text(
                    formatLikeCount(article.likeCount),
                    style = AppTypography.assistLabel,
                    color = if (article.liked) AppColors.likeActive else AppColors.textSecondary,
                )
            }
        }
    }
}

/**
 * Shows the message centered in all the space it is given, in the error color.
 */
@Composable
private fun MineError(message: String) {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        AppText(message, color = AppColors.error, style = AppTypography.bodyMedium)
    }
}

/**
 * Shows the placeholder text centered in all the space it is given, in the muted color.
 */
@Composable
private fun MineEmpty(text: String) {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        AppText(text, color = AppColors.textMuted)
    }
}

/**
 * Values under 10,000 are returned as plain digits, and this includes negative values. Larger
 * values are shown in units of 10,000 with one decimal that is cut off, not rounded. For example,
 * 12,345 gives whole 1 and decimal 2, so "1.2w". 19,999 gives "1.9w". 20,500 gives decimal 0, so
 * "2w".
 */
private fun formatLikeCount(value: Long): String {
    if (value < 10_000L) return value.toString()
    val whole = value / 10_000L
    val decimal = ((value % 10_000L) / 1_000L).toInt()
    return if (decimal == 0) "${whole}w" else "$whole.${decimal}w"
}

/**
 * Keeps the first ten characters, and shorter strings stay whole. If the result is empty or only
 * whitespace, the fixed fallback label is returned instead.
 */
private fun formatDate(value: String): String = value.take(10).ifBlank { "未知时间" }
