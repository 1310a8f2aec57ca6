/*
 * Builds the display pieces for stock metal wallet records: a metal-type pill composable, colour
 * lookups keyed by metal name and storage status code, and text formatters for status and signed
 * weight. StockRecordMetalTag asks stockRecordMetalTagColors for its palette, so one name drives
 * both the label and its colours. Status codes 1 and 6 are matched in both
 * stockStorageStatusColors and stockStorageStatusText, so a new code needs a branch in each.
 * stockRecordAmountText drops any sign stored in the weight and takes the sign from the record's
 * tab.
 */
package com.garderex.userapp.feature.wallet

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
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
import com.garderex.userapp.domain.model.WalletActivityRecord
import com.garderex.userapp.domain.model.WalletRecordTab

/**
 * The gold palette's dot reuses the theme's action gold instead of a colour of its own.
 */
private val StockRecordsGold = AppColors.actionGold

/**
 * Increase is the accent for status 1, Decrease the accent for status 6, and ConfirmedBg the
 * background for status 1.
 */
private val StockRecordsIncrease = Color(0xFF27AE60)
private val StockRecordsDecrease = Color(0xFFE84C3D)
private val StockRecordsConfirmedBg = Color(0xFFF0FBF0)

private val StockRecordsGoldTagText = Color(0xFFB7791F)
private val StockRecordsGoldTagBg = Color(0xFFFFF8E1)

private val StockRecordsSilverTagText = Color(0xFF667085)
private val StockRecordsSilverTagBg = Color(0xFFF2F4F7)
private val StockRecordsSilverTagDot = Color(0xFF98A2B3)

private val StockRecordsPlatinumTagText = Color(0xFF4F6B78)
private val StockRecordsPlatinumTagBg = Color(0xFFEDF4F7)
private val StockRecordsPlatinumTagDot = Color(0xFF8FAAB7)

// Small pill showing the metal type with a coloured dot in front of it.
@Composable
private fun StockRecordMetalTag(metalTypeName: String) {
    // The lookup trims the name, so a name with stray spaces still gets its own palette, while the
    // label below shows the name untrimmed.
    val colors = stockRecordMetalTagColors(metalTypeName)
    Row(
        modifier = Modifier
            .clip(AppShapes.tag)
            .background(colors.background)
            .padding(horizontal = AppSpacing.small, vertical = AppSpacing.tiny),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            modifier = Modifier
                .size(6.dp)
                .clip(AppShapes.circle)
                .background(colors.dot)
        )
        // Keeps a tiny gap between the 6 dp dot and the label.
        Spacer(modifier = Modifier.width(AppSpacing.tiny))
        // A blank or whitespace-only name gets the fallback label and, since trimming leaves an
        // empty string, the gold palette.
        Text(
            text = metalTypeName.ifBlank { "未知贵金属" },
            style = AppTypography.assistLabel,
            color = colors.foreground,
            fontWeight = FontWeight.Medium,
            maxLines = 1
        )
    }
}

// Silver and platinum get their own palettes; anything else uses the gold one.
private fun stockRecordMetalTagColors(metalTypeName: String): StockMetalTagColors = when (metalTypeName.trim()) {
    "白银" -> StockMetalTagColors(
        foreground = StockRecordsSilverTagText,
        background = StockRecordsSilverTagBg,
        dot = StockRecordsSilverTagDot
    )

    "铂金" -> StockMetalTagColors(
        foreground = StockRecordsPlatinumTagText,
        background = StockRecordsPlatinumTagBg,
        dot = StockRecordsPlatinumTagDot
    )

    else -> StockMetalTagColors(
        foreground = StockRecordsGoldTagText,
        background = StockRecordsGoldTagBg,
        dot = StockRecordsGold
    )
}

/**
 * Only codes 1 and 6 get their own colours; every other code, 0 included, falls back to the gold
 * tag palette.
 */
private fun stockStorageStatusColors(status: Int): StockStatusColors = when (status) {
    1 -> StockStatusColors(
        accent = StockRecordsIncrease,
        background = StockRecordsConfirmedBg
    )

    6 -> StockStatusColors(
        accent = StockRecordsDecrease,
        background = Color(0xFFFFF1F0)
    )

    else -> StockStatusColors(
        accent = StockRecordsGoldTagText,
        background = StockRecordsGoldTagBg
    )
}

/**
 * Codes outside 0, 1 and 6 get the fallback label, just as they get the fallback colours.
 */
fun stockStorageStatusText(status: Int): String = when (status) {
    0 -> "待审核"
    1 -> "已确认"
    6 -> "已驳回"
    else -> "未知状态"
}


// Storage records are shown as an increase, all others as a decrease, in grams.
fun stockRecordAmountText(record: WalletActivityRecord): String {
    // One leading "+" is removed, then one "-", so "+5.2" and "-5.2" both become "5.2", while
    // "-+1" keeps its "+" because the removals run in that order.
    val clean = record.weight.trim()
        .removePrefix("+")
        .removePrefix("-")
    // A weight that is empty, or only a sign such as "+", shows "--" with no unit.
    if (clean.isBlank()) return "--"
    // For a weight of "5.2", a STORAGE record gives "+5.2g" and a record on any other tab gives
    // "-5.2g".
    val sign = if (record.tab == WalletRecordTab.STORAGE) "+" else "-"
    return "$sign${clean}g"
}
