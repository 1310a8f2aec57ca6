/*
 * Renders a horizontally scrolling strip of category tabs led by a fixed "all" tab. The caller
 * holds the selection and receives taps through one callback. ProductCategoryTabs makes one
 * ProductCategoryTab per category and tells each tab whether its id matches selectedCategoryId.
 * Each tab draws its text weight, color and underline from that flag and passes taps on. A null
 * selection means the "all" tab is active.
 */
package com.garderex.userapp.feature.home

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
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
import com.garderex.userapp.domain.model.HomeSubCategory

@Composable
fun ProductCategoryTabs(
    categories: List<HomeSubCategory>,
    selectedCategoryId: Long?,
    onSelect: (Long?) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Padding comes after horizontalScroll, so it lies inside the scrolled content: the first and
    // last tabs get section spacing at the ends, and that spacing scrolls with them.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = 46.dp)
            .horizontalScroll(rememberScrollState())
            .padding(horizontal = AppSpacing.section),
        horizontalArrangement = Arrangement.spacedBy(AppSpacing.large),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // "All" tab: selects no category (null id)
        ProductCategoryTab(
            text = "全部",
            active = selectedCategoryId == null,
            onClick = { onSelect(null) },
        )
        // Matching is by id alone, so categories that share an id are active together and each
        // reports that same id when tapped.
        categories.forEach { category ->
            ProductCategoryTab(
                text = category.name,
                active = selectedCategoryId != null && category.id == selectedCategoryId,
                onClick = { onSelect(category.id) },
            )
        }
    }
}

/**
 * Holds no state of its own, so a tap changes nothing on screen until the caller passes back a new
 * selection.
 */
@Composable
private fun ProductCategoryTab(
    text: String,
    active: Boolean,
    onClick: () -> Unit,
) {
    // With indication set to null no press ripple is shown; the remembered interaction source
    // lasts for this tab across recompositions.
    Column(
        modifier = Modifier
            .heightIn(min = 24.dp)
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = onClick,
            ),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            modifier = Modifier.heightIn(min = 20.dp),
            contentAlignment = Alignment.Center,
        ) {
            // A single line keeps long names from making one tab taller than the others.
            Text(
                text = text,
                color = if (active) AppColors.textPrimary else AppColors.textSecondary,
                fontWeight = if (active) FontWeight.Bold else FontWeight.Normal,
                maxLines = 1,
                style = AppTypography.body,
            )
        }
        // The underline always takes 16 by 2 dp and is only transparent when inactive, so tab
        // height stays the same and text does not shift when the selection changes.
        Spacer(Modifier.height(AppSpacing.micro))
        // Underline indicator, visible only for the active tab
        Box(
            modifier = Modifier
                .width(16.dp)
                .height(2.dp)
                .clip(AppShapes.tag)
                .background(if (active) AppColors.actionGold else Color.Transparent),
        )
    }
}
