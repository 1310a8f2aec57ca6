/*
 * Draws a row of three note tabs, highlights the one equal to `selected`, and reports taps through
 * `onSelect`. The caller owns the selection state, so nothing on screen changes until the caller
 * passes a new `selected` back in. Each tab is a column of top padding, label box, gap, indicator
 * bar and bottom padding, all sized from ProfileNoteTabsLayout. The row paints the surface
 * background and a divider along its bottom edge behind the tabs.
 */
package com.garderex.userapp.feature.mine

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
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

@Composable
internal fun ProfileNoteTabs(
    selected: MineNoteTab,
    onSelect: (MineNoteTab) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The order of this list sets the left-to-right tab order, and the labels are fixed strings
    // here.
    val tabs = listOf(
        MineNoteTab.NOTES to "笔记",
        MineNoteTab.COLLECT to "收藏",
        MineNoteTab.LIKED to "赞过",
    )

    Row(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = ProfileNoteTabsLayout.Height)
            .background(AppColors.surface)
            // Divider line along the bottom edge
            .drawBehind {
                // The line runs at y = size.height, the row's bottom edge, and is drawn over the
                // background. Its 1dp width is converted to pixels at draw time, so its thickness
                // follows screen density.
                drawLine(
                    color = Color(0xFFEEEEEE),
                    start = Offset(0f, size.height),
                    end = Offset(size.width, size.height),
                    strokeWidth = 1.dp.toPx(),
                )
            }
            .padding(horizontal = AppSpacing.large),
        horizontalArrangement = Arrangement.spacedBy(AppSpacing.spacious),
        verticalAlignment = Alignment.Top,
    ) {
        // Calling remember inside this loop keys by call position, which stays stable because the
        // tab list never changes.
        tabs.forEach { (tab, label) ->
            val isSelected = tab == selected
            // Passing this source with indication = null gives taps no ripple, so only the label
            // style and the indicator show the selection.
            val interactionSource = remember { MutableInteractionSource() }
            // The column shares the row's minimum height so its full height is clickable. The test
            // tag comes from the lowercased enum name, so NOTES yields "profile_note_tab_notes".
            Column(
                modifier = Modifier
                    .heightIn(min = ProfileNoteTabsLayout.Height)
                    .clickable(
                        interactionSource = interactionSource,
                        indication = null,
                    ) { onSelect(tab) }
                    .testTag("profile_note_tab_${tab.name.lowercase()}"),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Spacer(Modifier.height(ProfileNoteTabsLayout.TopPadding))
                Box(
                    modifier = Modifier.heightIn(min = ProfileNoteTabsLayout.LabelHeight),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = label,
                        color = if (isSelected) AppColors.textPrimary else AppColors.textHint,
                        style = AppTypography.sectionTitle,
                        fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal,
                    )
                }
                Spacer(Modifier.height(ProfileNoteTabsLayout.LabelIndicatorGap))
                // The bar always takes up space and is only painted transparent when unselected,
                // so labels do not shift when the selection changes.
                Box(
                    modifier = Modifier
                        .width(ProfileNoteTabsLayout.IndicatorWidth)
                        .height(ProfileNoteTabsLayout.IndicatorHeight)
                        .clip(AppShapes.tag)
                        .background(if (isSelected) AppColors.actionGold else Color.Transparent)
                        .testTag("profile_note_tab_indicator_${tab.name.lowercase()}"),
                )
                Spacer(Modifier.height(ProfileNoteTabsLayout.BottomPadding))
            }
        }
    }
}
