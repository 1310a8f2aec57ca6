/*
 * Draws a horizontal selector for the wallet record tabs, with one equal-width cell per tab and a
 * hairline divider along the bottom. The caller owns the selection: it passes the selected tab in
 * and gets taps back through onSelect, so the highlight moves only when the caller passes a new
 * selected value.
 */
package com.garderex.userapp.feature.wallet

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garderex.userapp.core.ui.theme.AppBorders
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppShapes
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography
import com.garderex.userapp.domain.model.WalletRecordTab

// Label style for the records tab selector row.
private val RecordsTabStyle = AppTypography.body.copy(fontSize = 15.sp, lineHeight = 18.sp)

/**
 * If selected matches none of the tabs, every label is drawn unselected and no indicator shows; an
 * empty list leaves only the surface strip and divider.
 */
@Composable
private fun RecordsTabs(
    tabs: List<WalletRecordTab>,
    selected: WalletRecordTab,
    onSelect: (WalletRecordTab) -> Unit,
) {
    // The Box is the parent so that the divider can be drawn over the tab row at its bottom edge.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(44.dp)
            .background(AppColors.surface),
    ) {
        Row(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = AppSpacing.large),
        ) {
            // weight(1f) splits the padded row evenly, so three tabs each get a third of the width
            // left after the horizontal padding.
            tabs.forEach { tab ->
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .height(44.dp)
                        .noRippleClickable { onSelect(tab) },
                ) {
                    // Selection is decided by equality with selected, which sets both the colour
                    // and the bold weight.
                    Text(
                        text = tab.title,
                        modifier = Modifier.align(Alignment.Center),
                        color = if (selected == tab) AppColors.textPrimary else AppColors.textSecondary,
                        style = RecordsTabStyle,
                        fontWeight = if (selected == tab) FontWeight.Bold else FontWeight.Normal,
                    )
                    // The indicator always keeps its 28 by 3 dp size and is only transparent when
                    // unselected, so the labels never shift as the selection changes. Clip comes
                    // before background so the fill takes the pill shape.
                    Box(
                        modifier = Modifier
                            .align(Alignment.BottomCenter)
                            .padding(bottom = AppSpacing.tiny)
                            .width(28.dp)
                            .height(3.dp)
                            .clip(AppShapes.pill)
                            .background(if (selected == tab) AppColors.actionGold else Color.Transparent),
                    )
                }
            }
        }
        // The divider sits outside the padded Row, so it spans the full width.
        Box(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .height(AppBorders.divider)
                .background(AppColors.divider),
        )
    }
}
