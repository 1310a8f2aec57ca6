/*
 * Draws the header that switches the wallet's stock records between the storage tab and the
 * material deduction tab: a full-width row of two equal tabs above a thin divider line. The caller
 * owns the selection: it passes the current tab in and gets taps back through onSelect, so the
 * highlight moves only once the caller updates selected. Colours come from the file-level aliases
 * over theme tokens. Test tags mark the whole header and each tab for UI tests.
 */
package com.garderex.userapp.feature.wallet

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.garderex.userapp.core.ui.theme.AppBorders
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography
import com.garderex.userapp.domain.model.WalletRecordTab

/**
 * These aliases give theme tokens the roles they play here, so a change in this block restyles
 * only this header.
 */
private val StockRecordsCardBg = Color.White
private val StockRecordsText = AppColors.textPrimary
private val StockRecordsHint = AppColors.textHint
private val StockRecordsTabDivider = AppColors.divider
private val StockRecordsGold = AppColors.actionGold

// Tab row switching between the storage and the material deduction records.
@Composable
private fun StockRecordsTabs(
    selected: WalletRecordTab,
    onSelect: (WalletRecordTab) -> Unit,
) {
    // The outer column stacks the tab row over the divider; heightIn sets only a minimum, so
    // larger text can make the header grow.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = StockRecordsLayout.tabHeight)
            .background(StockRecordsCardBg)
            .testTag("stock_records_tabs"),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 43.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // The fixed list order puts storage on the left, and weight(1f) gives each tab half
            // the width. A WalletRecordTab value missing from this list gets no tab.
            listOf(WalletRecordTab.STORAGE, WalletRecordTab.MATERIAL_DEDUCTION).forEach { tab ->
                val isSelected = selected == tab
                // A tap reports its tab even when that tab is already selected, so the caller
                // decides whether to ignore it. Every tab except STORAGE gets the deduction test
                // tag.
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .heightIn(min = 43.dp)
                        .noRippleClickable { onSelect(tab) }
                        .testTag(
                            if (tab == WalletRecordTab.STORAGE) {
                                "stock_records_tab_storage"
                            } else {
                                "stock_records_tab_deduction"
                            },
                        ),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Spacer(Modifier.height(AppSpacing.small))
                    // The label box keeps at least 18dp even with shorter text, so the indicator
                    // sits at the same height under both tabs.
                    Box(
                        modifier = Modifier.heightIn(min = 18.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            text = tab.title,
                            color = if (isSelected) StockRecordsText else StockRecordsHint,
                            style = AppTypography.sectionTitle,
                            fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal,
                        )
                    }
                    Spacer(Modifier.height(AppSpacing.tiny))
                    // The indicator always takes its 28 by 3 dp and is only transparent when
                    // unselected, so a change of selection never moves the labels.
                    Box(
                        modifier = Modifier
                            .width(28.dp)
                            .height(3.dp)
                            .background(if (isSelected) StockRecordsGold else Color.Transparent),
                    )
                    Spacer(Modifier.height(AppSpacing.small))
                }
            }
        }
        // This divider spans the full width under both tabs, with its thickness taken from
        // AppBorders.divider.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(AppBorders.divider)
                .background(StockRecordsTabDivider),
        )
    }
}
