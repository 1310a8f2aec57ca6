/*
 * Renders the body of a bank-picker sheet: a centred title, a thin divider, then one of three
 * states chosen from the caller's loading flag and bank list. The caller owns all state and
 * loading. This code only reads `isLoading` and `banks` and reports taps back through `onRetry`
 * and `onBankSelected`. The private colour values below alias shared theme colours, so a theme
 * change carries through to this sheet.
 */
package com.garderex.userapp.feature.mine

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.garderex.userapp.core.ui.theme.AppBorders
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppSizes
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography

private val BankCardGold = AppColors.actionGold
private val CardTextGray = AppColors.textHint
private val BankCardAddTextDark = AppColors.textPrimary
private val BankCardAddDivider = AppColors.divider

/**
 * Declared on ColumnScope so it can only be placed inside a caller's Column. It lays its content
 * out in its own full-width Column rather than relying on the receiver's arrangement.
 */
@Composable
private fun ColumnScope.BankCardBankPickerSheetContent(
    isLoading: Boolean,
    banks: List<BankCardRepository.BankOption>,
    onRetry: () -> Unit,
    onBankSelected: (BankCardRepository.BankOption) -> Unit,
    title: String
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .testTag("settings_card_bank_sheet")
            .padding(bottom = AppSpacing.large),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The 52dp minimum keeps the title row's height stable when the title is short or
        // single-line.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 52.dp),
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = title,
                fontWeight = FontWeight.Bold,
                style = AppTypography.sectionTitle,
                color = BankCardAddTextDark
            )
        }

        // Full-width bar whose height is the theme's divider thickness, separating the title from
        // the list area.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(AppBorders.divider)
                .background(BankCardAddDivider)
        )

        // Loading is checked first, so any banks already passed in stay hidden until `isLoading`
        // turns false. The empty branch is reached for every finished load that yields no banks.
        if (isLoading) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(240.dp),
                contentAlignment = Alignment.Center
            ) {
                CircularProgressIndicator(
                    modifier = Modifier.size(AppSizes.progress),
                    strokeWidth = AppBorders.progress,
                    color = BankCardGold
                )
            }
        } else if (banks.isEmpty()) {
            // Tapping the empty area retries loading the bank list
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 160.dp)
                    .cardNoRippleClickable(onClick = onRetry),
                contentAlignment = Alignment.Center
            ) {
                // Uses the hint colour so the retry prompt reads as secondary text.
                Text(
                    text = "列表加载失败，点击重试",
                    style = AppTypography.body,
                    color = CardTextGray
                )
            }
        } else {
            // The fixed 320dp height bounds the lazy list inside the Column. Longer lists scroll
            // within it, and a short list still takes the full height.
            LazyColumn(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(320.dp)
            ) {
                // Each row is clickable across its full width and its padding, and hands the exact
                // BankOption instance back to the caller.
                items(
                    items = banks
                ) { bank ->
                    Text(
                        text = bank.bankName,
                        style = AppTypography.pageTitle,
                        color = BankCardAddTextDark,
                        modifier = Modifier
                            .fillMaxWidth()
                            .cardNoRippleClickable(onClick = { onBankSelected(bank) })
                            .padding(horizontal = AppSpacing.xLarge, vertical = AppSpacing.large)
                    )
                }
            }
        }
    }
}
