/*
 * Lays out one labelled row of the bank-card add form, using theme colours and BankCardAddLayout
 * sizes, with the label and the caller's content side by side.
 */
package com.garderex.userapp.feature.mine

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import com.garderex.userapp.core.ui.theme.AppBorders
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppTypography

private val BankCardAddTextDark = AppColors.textPrimary

private val BankCardAddDivider = AppColors.divider

// A labelled row that holds caller-supplied content, with an optional divider along its bottom edge.
@Composable
private fun BankCardAddRow(
    label: String,
    showDivider: Boolean,
    modifier: Modifier = Modifier,
    height: Dp = BankCardAddLayout.regularRowHeight,
    content: @Composable () -> Unit,
) {
    // The fixed height holds whether or not the divider shows, because the divider is drawn over
    // the row's bottom edge instead of adding height below it.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(height)
    ) {
        Row(
            modifier = Modifier.fillMaxSize(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A fixed label width lines up the content slots of every row in one column, whatever
            // the label length.
            Text(
                text = label,
                modifier = Modifier.width(BankCardAddLayout.labelWidth),
                color = BankCardAddTextDark,
                style = AppTypography.body,
                fontWeight = FontWeight.Medium,
            )
            // weight(1f) gives the content all the width left after the label, placed at the start
            // and centred vertically.
            Box(
                modifier = Modifier.weight(1f),
                contentAlignment = Alignment.CenterStart,
                content = { content() },
            )
        }
        if (showDivider) {
            // Aligned to BottomCenter inside the outer Box, so it overlaps the Row rather than
            // pushing it up.
            Box(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .height(AppBorders.divider)
                    .background(BankCardAddDivider)
            )
        }
    }
}
