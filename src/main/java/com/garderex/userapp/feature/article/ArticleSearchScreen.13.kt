/*
 * Draws a circular user avatar for article search results. The image comes from
 * avatarResource(index), and the live flag switches the look: a live user gets a red-to-gold
 * gradient ring and a red badge overlapping the avatar's bottom edge, while a non-live user keeps
 * the same outer size and padding.
 */
package com.garderex.userapp.feature.article

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppShapes
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography
import org.jetbrains.compose.resources.painterResource

/**
 * Gold end stop of the live ring's gradient, taken from the shared app palette.
 */
private val BrandGold = AppColors.actionGold

// User avatar for search results; a live user gets a gradient ring and a live badge.
@Composable
private fun SearchUserAvatar(index: Int, live: Boolean) {
    Box(modifier = Modifier.size(48.dp), contentAlignment = Alignment.Center) {
        Box(
            modifier = if (live) {
                // The gradient shows only in the band between the 48dp clipped circle and the 44dp
                // image drawn inside the padding, which forms the ring.
                Modifier.size(48.dp).clip(AppShapes.circle).background(
                    Brush.linearGradient(listOf(Color(0xFFFF2442), BrandGold))
                ).padding(AppSpacing.micro)
            } else {
                // Same size and padding without a background, so non-live avatars line up with
                // live ones.
                Modifier.size(48.dp).padding(AppSpacing.micro)
            },
            contentAlignment = Alignment.Center,
        ) {
            Image(painter = painterResource(avatarResource(index)), contentDescription = null, modifier = Modifier.size(44.dp).clip(AppShapes.circle), contentScale = ContentScale.Crop)
        }
        if (live) {
            // The badge is declared after the avatar, so it draws on top of the ring's bottom
            // centre, and heightIn lets it grow taller than 12dp for larger label text.
            Box(
                modifier = Modifier.align(Alignment.BottomCenter).width(28.dp).heightIn(min = 12.dp).clip(AppShapes.card).background(Color(0xFFFF2442)),
                contentAlignment = Alignment.Center,
            ) {
                Text("直播中", color = Color.White, fontWeight = FontWeight.Bold, style = AppTypography.assistLabel)
            }
        }
    }
}
