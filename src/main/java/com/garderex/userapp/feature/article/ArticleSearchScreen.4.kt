/*
 * Draws the article search category bar: one equal-width, tappable column per visible
 * ArticleSearchTab, with a thin divider along the bottom. The composable keeps no state. The
 * caller passes the current tab and receives taps through onSelect, so the highlight moves only
 * once the caller updates selected. Every tab is styled by comparing it to selected.
 */
package com.garderex.userapp.feature.article

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppShapes
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography

/**
 * These are private aliases of the theme colors used for the selected and unselected tab states.
 */
private val BrandGold = AppColors.actionGold
private val PrimaryText = AppColors.textPrimary
private val HintText = AppColors.textHint

@Composable
private fun SearchCategoryTabs(
    selected: ArticleSearchTab,
    onSelect: (ArticleSearchTab) -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(34.dp)
            .background(AppColors.surface)
            // Thin divider along the bottom edge of the tab row
            .drawBehind {
                // The stroke width is converted from dp to pixels inside the draw scope, so the
                // divider's thickness follows screen density.
                drawLine(
                    color = Color(0xFFEEEEEE),
                    start = Offset(0f, size.height),
                    end = Offset(size.width, size.height),
                    strokeWidth = 0.5.dp.toPx()
                )
            },
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // Each tab gets weight(1f), so the row's width is split evenly: with three visible tabs,
        // each takes a third. The test tag comes from the lowercased enum name, so it does not
        // change with the displayed label.
        ArticleSearchTab.visibleTabs.forEach { tab ->
            Column(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxSize()
                    .noRippleClickable { onSelect(tab) }
                    .testTag("article_search_tab_${tab.name.lowercase()}"),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Spacer(Modifier.height(AppSpacing.compact))
                // The selected tab uses both a stronger color and bold weight. Every other tab
                // uses the hint color at normal weight.
                Text(
                    text = tab.label,
                    color = if (selected == tab) PrimaryText else HintText,
                    fontWeight = if (selected == tab) FontWeight.Bold else FontWeight.Normal,
                    style = AppTypography.body
                )
                // This weighted spacer takes up the rest of the 34dp row height, pushing the
                // indicator bar to the bottom edge.
                Spacer(Modifier.weight(1f))
                // Every tab always lays out the 40x3dp bar, and unselected tabs paint it
                // transparent, so labels stay in place when the selection changes.
                Box(
                    modifier = Modifier
                        .width(40.dp)
                        .height(3.dp)
                        .clip(AppShapes.tag)
                        .background(if (selected == tab) BrandGold else Color.Transparent)
                )
            }
        }
    }
}
