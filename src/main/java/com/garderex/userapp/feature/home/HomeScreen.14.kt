/*
 * Draws a home screen's category navigation from a HomeState: a top-level category strip and a row
 * of subcategory tabs. Both composables keep no state of their own. The selection lives in
 * HomeState, and taps only go out through callbacks, so the highlight moves only when the caller
 * updates that state and recomposes.
 */
package com.garderex.userapp.feature.home

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import com.garderex.userapp.core.image.rememberCachedUrlImage
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppShapes
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography

/**
 * Theme colours for the category label: TextDark when the category is inactive, Gold when it is
 * active.
 */
private val TextDark = AppColors.textPrimary
private val Gold = AppColors.actionGold

/**
 * Reports the tapped position rather than an id, so the caller must index into the same categories
 * list that was drawn.
 */
@Composable
private fun CategoryGrid(
    state: HomeState,
    onSelect: (Int) -> Unit
) {
    // This is a single Row that never wraps. Each category gets an equal weight share of the
    // width, so more categories make every column narrower.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(AppShapes.card)
            .background(AppColors.surface)
            .padding(vertical = AppSpacing.small),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // Highlighting is by position. For example, activeCategoryIndex 2 marks the third
        // category, and an index outside the list marks none. An empty list still draws the empty
        // card-shaped strip.
        state.categories.forEachIndexed { index, category ->
            val active = index == state.activeCategoryIndex
            Column(
                modifier = Modifier
                    .weight(1f)
                    .clickable { onSelect(index) }
                    .padding(horizontal = AppSpacing.tiny),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // The 56dp box around the 44dp icon leaves a 6dp tinted ring on each side when the
                // category is active.
                Box(
                    modifier = Modifier
                        .size(56.dp)
                        .clip(AppShapes.card)
                        // Light warm tint behind the active category icon
                        .background(if (active) Color(0xFFFFFCF2) else Color.Transparent),
                    contentAlignment = Alignment.Center
                ) {
                    // The icon has no content description, so screen readers rely on the name text
                    // below it.
                    AsyncImage(
                        model = rememberCachedUrlImage(category.iconUrl),
                        contentDescription = null,
                        modifier = Modifier
                            .size(44.dp)
                            .clip(AppShapes.circle),
                        contentScale = ContentScale.Crop
                    )
                }
                Spacer(Modifier.height(AppSpacing.tiny))
                // An active category differs from the rest in both colour and weight.
                Text(
                    text = category.name,
                    color = if (active) Gold else TextDark,
                    fontWeight = if (active) FontWeight.Bold else FontWeight.Normal,
                    style = AppTypography.hint
                )
            }
        }
    }
}

/**
 * The remember is keyed on both callbacks, so the lambda passed to ProductCategoryTabs is built
 * again only when either callback changes, not on every recomposition.
 */
@Composable
private fun SubCategoryRow(
    state: HomeState,
    onSelectAll: () -> Unit,
    onSelect: (Long) -> Unit
) {
    // 约定：id 为 null 表示"全部"。
    ProductCategoryTabs(
        categories = state.subCategories,
        selectedCategoryId = state.activeSubCategoryId,
        onSelect = remember(onSelectAll, onSelect) {
            { id -> if (id == null) onSelectAll() else onSelect(id) }
        }
    )
}
