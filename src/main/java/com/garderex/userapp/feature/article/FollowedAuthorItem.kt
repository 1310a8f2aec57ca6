/*
 * Draws one followed-author tile for a lazy list. The class keeps the article list and the click
 * callback, and its invoke operator takes the article at the given index and draws its avatar,
 * badge and name. Each tile is backed by an Article, whose author fields supply the picture, label
 * and badge id. Tapping the tile passes that same Article back to the callback.
 */
package com.garderex.userapp.feature.article

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import com.garderex.userapp.core.image.rememberCachedUrlImage
import com.garderex.userapp.core.ui.OfficialAccountBadge
import com.garderex.userapp.core.ui.theme.AppBorders
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppShapes
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography
import com.garderex.userapp.domain.model.Article

private val TextDark = AppColors.textPrimary

internal class FollowedAuthorItem(
    private val items: List<Article>,
    private val onUserClick: (Article) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie in 0 until items.size, or the list lookup throws
        // IndexOutOfBoundsException.
        val author = items[index]
        // A fixed 58dp width keeps tiles uniform however long the names are. Putting clickable on
        // the whole column makes both the avatar and the name respond to taps.
        Column(
            modifier = Modifier
                .width(58.dp)
                .heightIn(min = 70.dp)
                .clickable { onUserClick(author) },
            verticalArrangement = Arrangement.spacedBy(AppSpacing.tiny),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The 52dp box leaves 2dp around the centered 48dp avatar, so the bottom-end badge
            // sits at its corner.
            Box(
                modifier = Modifier.size(52.dp),
                contentAlignment = Alignment.Center,
            ) {
                // Clipping comes before the border, so both the crop and the ring follow the same
                // circle.
                AsyncImage(
                    model = rememberCachedUrlImage(author.authorAvatar),
                    contentDescription = author.authorName,
                    modifier = Modifier
                        .size(48.dp)
                        .clip(AppShapes.circle)
                        .border(AppBorders.standard, Color(0xFFF0F0F0), AppShapes.circle),
                    contentScale = ContentScale.Crop,
                )
                // Whether a badge shows is decided from the author's userId alone.
                OfficialAccountBadge(
                    author.userId,
                    Modifier.align(Alignment.BottomEnd),
                )
            }
            // The name stays on one ellipsized line, so a long name never makes the tile taller.
            Text(
                text = author.authorName,
                modifier = Modifier.fillMaxWidth(),
                style = AppTypography.assistLabel,
                color = TextDark,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                textAlign = TextAlign.Center,
            )
        }
    }
}
