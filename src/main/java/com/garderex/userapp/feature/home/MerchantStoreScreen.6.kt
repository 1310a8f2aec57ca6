/*
 * Draws two pieces of a merchant store header: a round 64 dp logo and a translucent pill-shaped
 * service badge. The logo shows a remote image through Coil when a URL is present, or otherwise a
 * lettered circle filled with the shared contact background. The badge lays out a small icon and a
 * label on one line. The private constants at the top keep the sizes and colours of both helpers
 * together.
 */
package com.garderex.userapp.feature.home

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppElevation
import com.garderex.userapp.core.ui.theme.AppShapes
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography
import com.garderex.userapp.domain.model.MerchantStoreInfo
import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.painterResource

private val StoreContactBackground = Color(0xFFFFF8E1)
private val MerchantContentInset: Dp = 10.dp
private val MerchantServiceBadgeShape = RoundedCornerShape(14.dp)
private val MerchantServiceBadgeHeight = 24.dp

@Composable
private fun MerchantLogo(info: MerchantStoreInfo?) {
    // The negation covers the whole call, so a null info, a null URL or a blank URL all fall
    // through to the lettered circle.
    if (!info?.logoUrl.isNullOrBlank()) {
        AsyncImage(
            model = info?.logoUrl,
            contentDescription = info?.name,
            modifier = Modifier
                .size(64.dp)
                .shadow(AppElevation.medium, AppShapes.circle)
                .clip(AppShapes.circle),
            contentScale = ContentScale.Crop,
        )
    } else {
        // Without a logo, show the first character of the store name (or a fallback glyph).
        val initial = info?.name?.take(1)?.takeIf { it.isNotBlank() } ?: "店"
        // Shadow comes before clip so the shadow is drawn around the circle rather than being cut
        // away by the clip.
        Box(
            modifier = Modifier
                .size(64.dp)
                .shadow(AppElevation.medium, AppShapes.circle)
                .clip(AppShapes.circle)
                .background(StoreContactBackground),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = initial,
                style = AppTypography.keyData,
                fontWeight = FontWeight.Bold,
                color = AppColors.textGold,
            )
        }
    }
}

/**
 * The modifier has no default, so every caller must pass one, even if it is just Modifier.
 */
@Composable
private fun MerchantServiceBadge(
    icon: DrawableResource,
    text: String,
    modifier: Modifier,
) {
    // Clip comes before background so the translucent fill takes the rounded shape, and padding
    // comes last so it insets the content inside that fill.
    Row(
        modifier = modifier
            .height(MerchantServiceBadgeHeight)
            .clip(MerchantServiceBadgeShape)
            .background(Color.White.copy(alpha = 0.15f))
            .padding(horizontal = MerchantContentInset, vertical = 5.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The description is null because the label beside the icon carries the meaning.
        Image(painter = painterResource(icon), contentDescription = null, modifier = Modifier.size(14.dp))
        Spacer(Modifier.width(AppSpacing.tiny))
        // A weight with fill = false lets a long label shrink into the space the fixed icon and
        // spacer leave, while a short label keeps its natural width.
        Text(
            text = text,
            style = AppTypography.assistLabel.copy(fontSize = 14.sp),
            modifier = Modifier.weight(1f, fill = false),
            color = Color.White,
        )
    }
}
