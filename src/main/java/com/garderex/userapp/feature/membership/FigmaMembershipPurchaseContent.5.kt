/*
 * Draws a membership identity card as one private composable. A gradient rounded card holds the
 * avatar, nickname, level pill and bean count, then a growth-value label over a progress bar. A
 * badge image overlaps the card's top-right corner and carries a fraction label. The card column
 * and the badge box are siblings in one outer Box, and the badge is declared second, so it is
 * drawn over the card. The bar fill and the badge label are both derived from experience and
 * experienceTotal, and each has its own fallback when the total is not positive.
 */
package com.garderex.userapp.feature.membership

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import coil3.compose.AsyncImage
import com.garderex.userapp.core.ui.theme.AppBorders
import com.garderex.userapp.core.ui.theme.AppElevation
import com.garderex.userapp.core.ui.theme.AppShapes
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography
import com.garderex.userapp.domain.model.User
import org.jetbrains.compose.resources.painterResource
import userapp.shared.generated.resources.Res
import userapp.shared.generated.resources.figma_membership_badge
import userapp.shared.generated.resources.figma_membership_card

/**
 * Shared brown used for the nickname text, the level pill background and the progress bar fill.
 */
private val MembershipBrown = Color(0xFF5C3D1C)
/**
 * Lifts the fraction label 40dp above the bottom edge of the 128dp badge box, so it sits on the
 * badge rather than at its foot.
 */
private val MembershipProgressLabelBottomPadding = 40.dp

// Membership identity card: avatar, nickname, level, beans, growth value and progress bar.
@Composable
private fun MembershipIdentityCard(
    user: User?,
    level: Int,
    beibi: Int,
    experience: Int,
    experienceTotal: Int,
    active: Boolean,
) {
    // Fraction of the bar to fill. For example, 150 of 600 gives 0.25, while 900 of 600 gives 1.5
    // and is clamped to 1. A negative experience clamps to 0.
    val progress = if (experienceTotal > 0) {
        (experience.toFloat() / experienceTotal.toFloat()).coerceIn(0f, 1f)
    } else {
        // A zero or negative total skips the division, so the bar never gets NaN or Infinity as a
        // width fraction.
        0f
    }
    // With a positive total the label reads like "150/600". Otherwise only the raw experience
    // number is shown.
    val progressText = if (experienceTotal > 0) {
        "$experience/$experienceTotal"
    } else {
        "$experience"
    }

    // The outer Box stacks the badge on top of the card. Its horizontal padding insets both layers
    // by the same amount.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = AppSpacing.large, vertical = AppSpacing.tiny),
        contentAlignment = Alignment.TopStart,
    ) {
        // The shadow comes before the clip, so the shadow follows the large card shape and is not
        // cut off. The three-stop gradient is drawn inside the clipped shape, and the padding then
        // insets all card content.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .shadow(AppElevation.floating, AppShapes.largeCard)
                .clip(AppShapes.largeCard)
                .background(
                    Brush.linearGradient(
                        colors = listOf(
                            Color(0xFFFAEDE5),
                            Color(0xFFF0D6CC),
                            Color(0xFFE5C7C2),
                        ),
                    ),
                )
                .padding(AppSpacing.large),
            verticalArrangement = Arrangement.spacedBy(AppSpacing.large),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // 48dp circular avatar frame. It is clipped first so the image stays round, and
                // the gold border is drawn along the same circle.
                Box(
                    modifier = Modifier
                        .size(48.dp)
                        .clip(AppShapes.circle)
                        .border(AppBorders.strong, Color(0xFFD4A645), AppShapes.circle),
                    contentAlignment = Alignment.Center,
                ) {
                    // A null user, a null URL or a blank URL all take this branch and show the
                    // bundled drawable instead of loading from the network.
                    if (user?.avatarUrl.isNullOrBlank()) {
                        Image(
                            painter = painterResource(Res.drawable.figma_membership_card),
                            contentDescription = "头像",
                            modifier = Modifier.fillMaxSize(),
                            contentScale = ContentScale.Crop,
                        )
                    } else {
                        // Coil loads the remote avatar here. In this branch the URL has already
                        // passed the blank check.
                        AsyncImage(
                            model = user?.avatarUrl,
                            contentDescription = "头像",
                            modifier = Modifier.fillMaxSize(),
                            contentScale = ContentScale.Crop,
                        )
                    }
                }

                Spacer(Modifier.width(AppSpacing.medium))
                // The fixed 140dp width bounds the name column. Within it, the nickname's
                // weight(1f) lets the level pill keep its natural size while a long nickname is
                // ellipsized to one line.
                Column(
                    modifier = Modifier.width(140.dp),
                    verticalArrangement = Arrangement.spacedBy(AppSpacing.tiny),
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // A missing user or nickname is passed to membershipDisplayNickname as an
                        // empty string.
                        Text(
                            text = membershipDisplayNickname(user?.nickname ?: ""),
                            modifier = Modifier.weight(1f),
                            color = MembershipBrown,
                            fontWeight = FontWeight.Bold,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                            style = AppTypography.sectionTitle,
                        )
                        Spacer(Modifier.width(AppSpacing.compact))
                        // Level pill: a rounded brown background padded around the label text from
                        // membershipLevelLabel.
                        Text(
                            text = membershipLevelLabel(level),
                            modifier = Modifier
                                .clip(AppShapes.card)
                                .background(MembershipBrown)
                                .padding(horizontal = AppSpacing.small, vertical = AppSpacing.micro),
                            color = Color(0xFFEFFFDB),
                            fontWeight = FontWeight.Bold,
                            style = AppTypography.assistLabel,
                        )
                    }
                    // Bean balance, formatted through formatCount.
                    Text(
                        text = "会员贝币: ${formatCount(beibi)}",
                        color = Color(0xFF8A5936),
                        fontWeight = FontWeight.Medium,
                        style = AppTypography.hint,
                    )
                }
            }

            Column(
                modifier = Modifier.zIndex(1f),
                verticalArrangement = Arrangement.spacedBy(AppSpacing.large),
            ) {
                // The label shows the raw experience value, even when the bar is clamped to full.
                Text(
                    text = "成长值 $experience",
                    color = Color(0xFF8A5936),
                    fontWeight = FontWeight.Bold,
                    style = AppTypography.assistLabel,
                )
                // 6dp track in half-transparent white. The circular clip on the track also rounds
                // the fill drawn inside it.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(6.dp)
                        .clip(AppShapes.circle)
                        .background(Color.White.copy(alpha = 0.5f)),
                    contentAlignment = Alignment.TopStart,
                ) {
                    // The fill's width is the clamped fraction of the track width. For example,
                    // 0.25 covers a quarter of the track, and 0 leaves only the track visible.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth(progress)
                            .height(6.dp)
                            .background(MembershipBrown),
                    )
                }
            }
        }

        // 128dp badge box pinned to the top-right of the outer Box and moved down 5dp. Because it
        // comes after the card column, it draws over the card's corner.
        Box(
            modifier = Modifier
                .align(Alignment.TopEnd)
                .offset(x = 0.dp, y = 5.dp)
                .size(128.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            // The accessibility text switches on active. The image itself is shifted up 20dp
            // inside its box, so its top can extend past the box.
            Image(
                painter = painterResource(Res.drawable.figma_membership_badge),
                contentDescription = if (active) "SVIP会员" else "VIP会员",
                modifier = Modifier
                    .fillMaxSize()
                    .offset(y = (-20).dp)
                    .graphicsLayer { compositingStrategy = CompositingStrategy.Offscreen }
                    .drawWithContent {
                        // The badge is drawn first, then the gradient is drawn with DstIn, which
                        // keeps the badge's pixels scaled by the gradient's alpha. The offscreen
                        // compositing set just above makes that mask act only on the badge layer,
                        // not on the card already drawn beneath it.
                        drawContent()
                        // Fade the lower half of the badge out
                        drawRect(
                            brush = Brush.verticalGradient(
                                colorStops = arrayOf(
                                    0f to Color.Black,
                                    0.5f to Color.Black,
                                    1f to Color.Transparent,
                                ),
                                startY = 0f,
                                endY = size.height,
                            ),
                            blendMode = BlendMode.DstIn,
                        )
                    },
                contentScale = ContentScale.Crop,
            )
            // The fraction label is centred at the bottom of the badge box. It is declared after
            // the image and has zIndex 1, so it draws on top of the faded badge.
            Text(
                text = progressText,
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(bottom = MembershipProgressLabelBottomPadding)
                    .zIndex(1f),
                color = Color(0xFF8A5936),
                fontWeight = FontWeight.Bold,
                style = AppTypography.assistLabel,
            )
        }
    }
}
