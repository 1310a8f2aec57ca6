/*
 * Draws one tab of a delivery-mode tab row: a text label over a short pill underline, both
 * restyled from the selected flag. The caller keeps the selection state and changes it through
 * onClick.
 */
package com.garderex.userapp.feature.wallet

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppShapes
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography

/**
 * Alias for the theme's primary colour, used here only to paint the selected tab's underline.
 */
private val PickupThemeGold = AppColors.themePrimary

@Composable
private fun DeliveryTab(
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The caller's modifier is extended, so the click handling and top padding come after any
    // width or weight the row sets.
    Column(
        modifier = modifier.noRippleClickable(onClick).padding(top = AppSpacing.medium),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            label,
            color = if (selected) WTextDark else WTextGray,
            fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium,
            style = if (selected) AppTypography.sectionTitle else AppTypography.body
        )
        // The gap and the 20 by 3 dp bar are laid out for every tab, so the underline's space does
        // not appear or vanish when the selection moves.
        Spacer(Modifier.height(AppSpacing.small))
        // Underline indicator, only visible when the tab is selected
        Box(
            modifier = Modifier
                .width(20.dp)
                .height(3.dp)
                .clip(AppShapes.pill)
                .background(if (selected) PickupThemeGold else Color.Transparent)
        )
    }
}
