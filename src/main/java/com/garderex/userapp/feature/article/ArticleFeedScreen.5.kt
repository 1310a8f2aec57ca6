/*
 * Small private building blocks for the article feed screen: selectable section labels, a
 * fixed-height status row and tab labels with an underline. They share the color aliases declared
 * at the top, all taken from AppColors. The helpers keep no state; the caller passes the selection
 * flags and click handlers in.
 */
package com.garderex.userapp.feature.article

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.garderex.userapp.core.ui.theme.AppBorders
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppShapes
import com.garderex.userapp.core.ui.theme.AppSizes
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography

/**
 * Short aliases for theme colors, reused by every helper below so that a theme change reaches them
 * all.
 */
private val TextDark = AppColors.textPrimary
private val TextGray = AppColors.textSecondary
private val ActiveGold = AppColors.actionGold

/**
 * A selected label is drawn bold in the primary text color; an unselected one is drawn in normal
 * weight with the hint color. The whole text is the tap target.
 */
@Composable
private fun DiscoverSectionText(
    text: String,
    selected: Boolean,
    onClick: () -> Unit,
) = Text(
    text = text,
    modifier = Modifier.clickable(onClick = onClick),
    color = if (selected) TextDark else AppColors.textHint,
    fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
    style = AppTypography.body,
)

/**
 * The height is taken in whole dp. Loading wins over text: when loading is true, any text is
 * ignored. When text is null and nothing is loading, the box stays empty but still takes its full
 * height.
 */
@Composable
private fun FeedStatus(
    text: String? = null,
    loading: Boolean = false,
    height: Int,
    onClick: (() -> Unit)? = null,
) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(height.dp)
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier),
        contentAlignment = Alignment.Center,
    ) {
        if (loading) {
            CircularProgressIndicator(
                modifier = Modifier.size(AppSizes.progressButton),
                color = Color(0xFFF8C008),
                strokeWidth = AppBorders.progress,
            )
        } else {
            text?.let {
                Text(
                    text = it,
                    color = TextGray,
                    style = AppTypography.hint,
                )
            }
        }
    }
}

/**
 * Text color is the same for both states, so only the font weight and the underline show which tab
 * is active.
 */
@Composable
private fun TabText(
    text: String,
    active: Boolean,
    onClick: () -> Unit,
) = Column(
    modifier = Modifier.clickable(onClick = onClick),
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.CenterHorizontally,
) {
    Text(
        text = text,
        color = TextDark,
        fontWeight = if (active) FontWeight.Bold else FontWeight.Normal,
        lineHeight = AppTypography.proportionalLineHeight,
        style = AppTypography.sectionTitle,
    )
    // The bar is drawn for every tab and is only transparent when inactive, so all tabs keep the
    // same height and switching tabs does not shift the layout.
    Spacer(Modifier.height(AppSpacing.micro))
    // Underline indicator, visible only on the active tab
    Box(
        modifier = Modifier
            .width(16.dp)
            .height(3.dp)
            .clip(AppShapes.tag)
            .background(if (active) ActiveGold else Color.Transparent),
    )
}
