/*
 * Renders one article as a clickable card: a cropped cover whose height is chosen from the article
 * id, then a text area with the title and an author row holding the avatar, name, official badge
 * and like count. Taps anywhere on the outer column go to the caller's onClick. Cover and avatar
 * load from URL strings through Coil's AsyncImage, and blank strings are passed on as null. All
 * colors, shapes, spacing and type styles come from the app theme objects.
 */
package com.garderex.userapp.feature.article

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import com.garderex.userapp.core.ui.OfficialAccountBadge
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppShapes
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography
import com.garderex.userapp.domain.model.Article
import org.jetbrains.compose.resources.painterResource
import userapp.shared.generated.resources.Res
import userapp.shared.generated.resources.art_like_active

/**
 * File-level aliases for the two theme text colors, read once and shared by every text in the
 * card.
 */
private val PrimaryText = AppColors.textPrimary
private val SecondaryText = AppColors.textSecondary

@Composable
private fun SearchArticleCard(
    article: Article,
    onClick: () -> Unit
) {
    // Cover height varies with the article id.
    val imageHeight = when (article.id % 3L) {
        // Kotlin's remainder keeps the sign of the id, so id 7 gives 1 and 188.dp, while id -1
        // gives -1 and falls to the else branch, 220.dp.
        0L -> 155.dp
        1L -> 188.dp
        else -> 220.dp
    }

    // The clip and background are applied before noRippleClickable receives the modifier, so the
    // card's rounded shape is set along with the click handling.
    Column(
        modifier = noRippleClickable(
            Modifier
                .fillMaxWidth()
                .clip(AppShapes.card)
                .background(AppColors.surface),
            onClick
        ),
        verticalArrangement = Arrangement.Top
    ) {
        // A blank cover URL becomes null, and the surfaceDisabled background behind the image
        // stays visible as a placeholder at the chosen height.
        AsyncImage(
            model = article.coverImage.ifBlank { null },
            contentDescription = article.title,
            contentScale = ContentScale.Crop,
            modifier = Modifier
                .fillMaxWidth()
                .height(imageHeight)
                .background(AppColors.surfaceDisabled)
        )

        // The minimum height of 82.dp keeps the text area from shrinking when the title takes one
        // line instead of two.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 82.dp)
                .padding(AppSpacing.small),
            verticalArrangement = Arrangement.spacedBy(AppSpacing.small)
        ) {
            Text(
                text = article.title,
                style = AppTypography.sectionTitle,
                fontWeight = FontWeight.Bold,
                color = PrimaryText,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )

            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The avatar gets the same blank-to-null handling as the cover, clipped to a
                // circle over a grey placeholder.
                AsyncImage(
                    model = article.authorAvatar.ifBlank { null },
                    contentDescription = null,
                    contentScale = ContentScale.Crop,
                    modifier = Modifier
                        .size(18.dp)
                        .clip(AppShapes.circle)
                        .background(AppColors.surfaceDisabled)
                )
                Spacer(Modifier.width(AppSpacing.tiny))
                // This inner row takes all width left after the avatar, so the like icon and count
                // are pushed to the right edge.
                Row(
                    modifier = Modifier.weight(1f),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Weight with fill set to false lets a short name keep its natural width, with
                    // the badge right after it, while a long name shrinks and ends in an ellipsis
                    // instead of pushing the badge out.
                    Text(
                        text = article.authorName,
                        style = AppTypography.assistLabel,
                        color = SecondaryText,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.weight(1f, fill = false)
                    )
                    OfficialAccountBadge(userId = article.userId)
                }
                Image(
                    painter = painterResource(Res.drawable.art_like_active),
                    contentDescription = null,
                    modifier = Modifier.size(11.dp)
                )
                Spacer(Modifier.width(AppSpacing.micro))
                Text(
                    text = formatCount(article.likeCount),
                    style = AppTypography.assistLabel,
                    color = SecondaryText
                )
            }

        }
    }
}
