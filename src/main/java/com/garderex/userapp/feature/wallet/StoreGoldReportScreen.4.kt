/*
 * Renders gold balance details as a bordered table card. ReportTable draws a gold header row of
 * four column titles, then one row per GoldBalanceDetail with thin dividers between rows, and each
 * row is built from four ReportTableCell calls. Every header title and every cell takes equal
 * weight, so the four columns line up between header and body. Cells carry test tags built from
 * the detail's type, so tests can find a given value.
 */
package com.garderex.userapp.feature.wallet

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.garderex.userapp.core.ui.theme.AppBorders
import com.garderex.userapp.core.ui.theme.AppShapes
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography
import com.garderex.userapp.domain.model.GoldBalanceDetail
import com.garderex.userapp.domain.model.metalTypeLabel

@Composable
private fun ReportTable(details: List<GoldBalanceDetail>) {
    // The clip comes before the border, so the gold header background is cut to the card's rounded
    // corners instead of painting past them.
    Column(
        modifier = Modifier.fillMaxWidth().clip(AppShapes.card).border(AppBorders.standard, wTextDark, AppShapes.card),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().heightIn(min = 38.dp).background(wGold),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // These titles follow the order of the four cells built for each row below, so
            // reordering one list without the other mislabels the values.
            listOf("类型", "来样重", "实际重", "成色").forEach { title ->
                Text(
                    text = title,
                    modifier = Modifier.weight(1f).padding(vertical = AppSpacing.small),
                    style = AppTypography.sectionTitle,
                    color = wTextDark,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center
                )
            }
        }

        details.forEachIndexed { index, detail ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                // Tags are keyed by type rather than by index, so two details with the same type
                // get identical tags.
                val cellTagPrefix = "store_gold_report_cell_${detail.type}_"
                ReportTableCell(metalTypeLabel(detail.type), bold = true, tag = "${cellTagPrefix}type")
                ReportTableCell("${detail.userEstimatedWeight.fmt3()}g", tag = "${cellTagPrefix}estimated")
                ReportTableCell("${detail.discountedWeight.fmt3()}g", tag = "${cellTagPrefix}discounted")
                // Purity is shown as its raw value with a percent sign appended, while the two
                // weights go through fmt3.
                ReportTableCell("${detail.purity}%", tag = "${cellTagPrefix}purity")
            }
            // Divider between rows, none after the last one
            if (index < details.lastIndex) {
                // With three details, only indices 0 and 1 pass the check, which gives two
                // dividers; an empty list has lastIndex -1, so it shows neither rows nor dividers.
                Box(modifier = Modifier.fillMaxWidth().height(AppBorders.divider).background(wTextDark))
            }
        }
    }
}

@Composable
private fun RowScope.ReportTableCell(text: String, bold: Boolean = false, tag: String) {
    Text(
        text = text,
        modifier = Modifier.testTag(tag).weight(1f).padding(vertical = AppSpacing.medium),
        style = if (bold) AppTypography.body else AppTypography.hint,
        color = wTextDark,
        fontWeight = if (bold) FontWeight.Bold else FontWeight.Normal,
        textAlign = TextAlign.Center,
        lineHeight = AppTypography.proportionalLineHeight
    )
}
