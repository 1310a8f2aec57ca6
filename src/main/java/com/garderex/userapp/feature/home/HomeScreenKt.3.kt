/*
 * Draws the brand section of the home screen as a fixed-height rounded card. A header row pairs
 * the section title with a tappable link that calls the caller's onOpenAll callback. Below it sits
 * a row of at most five logo slots, filled in list order from the given brands. Nothing here holds
 * state, so the card redraws straight from the list it is passed.
 */
package com.garderex.userapp.feature.home

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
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
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import com.garderex.userapp.core.image.rememberCachedUrlImage
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppElevation
import com.garderex.userapp.core.ui.theme.AppShapes
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography
import com.garderex.userapp.domain.model.HomeBrand

/**
 * Private aliases for the theme text colours, so the card's two text colours can be changed in one
 * place.
 */
private val TextDark = AppColors.textPrimary
private val TextGray = AppColors.textSecondary

// Card with a header row and up to five brand logos.
@Composable
private fun BrandPanel(brands: List<HomeBrand>, onOpenAll: () -> Unit) {
    // Modifier order matters here: the shadow comes before clip so it is drawn outside the rounded
    // bounds, background after clip gets the rounded corners, and padding last insets the content.
    // The 98dp height is fixed, so taller content is cut off.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .height(98.dp)
            .shadow(
                elevation = AppElevation.raised,
                shape = AppShapes.card,
                ambientColor = Color.Black.copy(alpha = 0.04f),
                spotColor = Color.Black.copy(alpha = 0.04f)
            )
            .clip(AppShapes.card)
            .background(AppColors.surface)
            .padding(
                start = AppSpacing.large,
                top = AppSpacing.large,
                end = AppSpacing.large,
                bottom = AppSpacing.medium
            ),
        verticalArrangement = Arrangement.spacedBy(AppSpacing.small)
    ) {
        // The offset nudges the header up 2dp when drawn without changing its measured layout
        // space.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .offset(y = (-2).dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                "入驻品牌",
                color = TextDark,
                style = AppTypography.sectionTitle,
                fontWeight = FontWeight.Bold
            )
            // The link is drawn without a ripple and just forwards the tap to onOpenAll.
            Text(
                "全部品牌 >",
                color = TextGray,
                style = AppTypography.assistLabel,
                modifier = Modifier.noRippleClickable(onOpenAll)
            )
        }

        // SpaceBetween spreads the slots edge to edge, so five logos span the full width. A single
        // logo sits at the start.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .offset(y = (-5).dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // take(5) drops any brands past the fifth. An empty list leaves this row blank while
            // the card keeps its height.
            brands.take(5).forEach { brand ->
                Box(
                    modifier = Modifier
                        .width(56.dp)
                        .height(40.dp)
                        .clip(AppShapes.tag)
                        .background(AppColors.surface),
                    contentAlignment = Alignment.Center
                ) {
                    // A blank logoUrl leaves an empty surface-coloured slot. The slot still keeps
                    // its 56dp width, so the spacing of the other logos is unchanged.
                    if (brand.logoUrl.isNotBlank()) {
                        // Crop scales the image to cover the whole 56x40dp slot and trims any
                        // overflow to the clipped tag shape.
                        AsyncImage(
                            model = rememberCachedUrlImage(brand.logoUrl),
                            contentDescription = brand.name,
                            modifier = Modifier.fillMaxSize(),
                            contentScale = ContentScale.Crop
                        )
                    }
                }
            }
        }
    }
}
