/*
 * Draws a two-tab bar for the metal exchange list, where the selected tab gets darker
 * medium-weight text and an accent underline. The caller owns which tab is selected and gets told
 * about clicks.
 */
package com.garderex.userapp.feature.wallet

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.garderex.userapp.core.ui.theme.AppTypography

/**
 * Holds no state: a click only reports the tapped tab through onSelect, so the highlight moves
 * only once the caller passes that tab back as tab.
 */
@Composable
private fun ExchangeListTabs(
    tab: PickupListTab,
    onSelect: (PickupListTab) -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(40.dp)
            .background(Color.White),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // The order of this list sets the left-to-right order of the tabs.
        val tabs = listOf(PickupListTab.RESERVATIONS to "预约订单", PickupListTab.ORDERS to "提货订单")
        // Each Box takes weight(1f), so the two tabs split the 40dp-high row equally, each getting
        // half its width.
        tabs.forEach { (value, label) ->
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxSize()
                    .clickable { onSelect(value) },
                contentAlignment = Alignment.Center
            ) {
                // A tab is highlighted when tab == value, so with either enum value passed exactly
                // one of the two tabs is highlighted.
                Text(
                    text = label,
                    color = if (tab == value) ExchangePrimaryText else ExchangeTabText,
                    fontWeight = if (tab == value) FontWeight.Medium else FontWeight.Normal,
                    style = AppTypography.body
                )
                // Underline indicator for the selected tab
                if (tab == value) {
                    // Drawn after the Text within the same tab Box, so the bar sits centered at
                    // the tab's bottom edge over the full-height cell.
                    Box(
                        modifier = Modifier
                            .align(Alignment.BottomCenter)
                            .width(40.dp)
                            .height(3.dp)
                            .clip(RoundedCornerShape(2.dp))
                            .background(ExchangeAccent)
                    )
                }
            }
        }
    }
}

/**
 * Text color for the selected tab.
 */
private val ExchangePrimaryText = Color(0xFF222222)

/**
 * Text color for the unselected tab.
 */
private val ExchangeTabText = Color(0xFF666666)

/**
 * Fill color of the selected tab's underline.
 */
private val ExchangeAccent = Color(0xFFF8D459)
