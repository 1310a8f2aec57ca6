/*
 * Draws the tab strip for the metal exchange screen with Jetpack Compose. It keeps no state of its
 * own: the caller passes the selected key and moves the highlight by changing that key when
 * onSelect reports a tap. Test tags on the row and on each tab let UI tests find them.
 */
package com.garderex.userapp.feature.wallet

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppShapes
import com.garderex.userapp.core.ui.theme.AppTypography

/**
 * Titles of unselected tabs use this secondary color, and the selected tab switches to wTextDark.
 */
private val ExchangeTabText = AppColors.textSecondary

/**
 * Draws the row of exchange tabs, one tab per entry, where the tab whose key matches the
 * selected key is highlighted and a tap reports its key.
 */
@Composable
private fun ExchangeTabs(
    tabs: List<ExchangeTab>,
    selectedKey: Int,
    onSelect: (Int) -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 44.dp)
            .background(wCardBg)
            .testTag("metal_exchange_tabs"),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // Every tab gets weight 1f, so the row width is split evenly: with four tabs, each takes a
        // quarter. Tabs that share a key are all highlighted together and get the same test tag.
        tabs.forEach { tab ->
            val selected = tab.key == selectedKey
            Box(
                modifier = Modifier
                    .weight(1f)
                    .heightIn(min = 44.dp)
                    .noRippleClickable { onSelect(tab.key) }
                    .testTag("metal_exchange_tab_${tab.key}"),
                contentAlignment = Alignment.Center,
            ) {
                // SpaceBetween inside a minimum height of 28dp keeps the title at the top and the
                // underline bar at the bottom.
                Column(
                    modifier = Modifier.heightIn(min = 28.dp),
                    verticalArrangement = Arrangement.SpaceBetween,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(
                        tab.title,
                        color = if (selected) wTextDark else ExchangeTabText,
                        fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
                        style = AppTypography.sectionTitle,
                    )
                    // The 32 by 3dp bar is always laid out and only turns transparent when the tab
                    // is unselected, so every tab keeps the same height.
                    Box(
                        Modifier
                            .width(32.dp)
                            .height(3.dp)
                            .clip(AppShapes.tag)
                            .background(if (selected) wGold else Color.Transparent),
                    )
                }
            }
        }
    }
}
