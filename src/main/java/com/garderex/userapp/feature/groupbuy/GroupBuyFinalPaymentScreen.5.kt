/*
 * Shows the express-delivery choices as a bottom-sheet body: one tappable row per entry in
 * groupExpressOptions, and a close button. The caller owns the selection. It passes the chosen
 * option in as current and receives taps through onSelect and onClose. This code never changes the
 * selection itself.
 */
package com.garderex.userapp.feature.groupbuy

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography

// Content of the express-option bottom sheet: one selectable row per option and a close button.
@Composable
private fun ColumnScope.ExpressSheetContent(
    current: GroupBuyExpressOption?,
    onSelect: (GroupBuyExpressOption) -> Unit,
    onClose: () -> Unit
) {
    Column(Modifier.fillMaxWidth().padding(horizontal = AppSpacing.large, vertical = AppSpacing.large)) {
        Text("选择快递方式", style = AppTypography.pageTitle, color = groupText, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(AppSpacing.small))
        groupExpressOptions.forEach { option ->
            Row(Modifier.fillMaxWidth().heightIn(min = 58.dp).finalClick { onSelect(option) }, verticalAlignment = Alignment.CenterVertically) {
                Text(option.label, Modifier.weight(1f), color = groupText, style = AppTypography.body)
                // The fee goes in through its string form with a ¥ prefix and no formatting, so a
                // feeYuan of 12 shows as ¥12.
                Text("¥${option.feeYuan}", color = groupRed, style = AppTypography.body)
                Spacer(Modifier.width(AppSpacing.medium))
                // Options are matched by type rather than by instance. A null current marks no
                // row.
                GroupOptionDot(current != null && current.type == option.type)
            }
        }
        Spacer(Modifier.height(AppSpacing.small))
        // Closing never calls onSelect, so the caller's existing choice stays as it was.
        GroupPrimaryButton("关闭", onClick = onClose, modifier = Modifier.fillMaxWidth())
    }
}

// Clickable without a visual indication.
@Composable
private fun Modifier.finalClick(onClick: () -> Unit): Modifier {
    // remember keeps the same interaction source across recompositions at each call site. With
    // indication set to null, no ripple is drawn.
    return this.clickable(interactionSource = remember { MutableInteractionSource() }, indication = null, onClick = onClick)
}
