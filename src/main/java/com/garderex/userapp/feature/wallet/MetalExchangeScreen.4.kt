/*
 * Renders the pickup-weight part of a metal exchange screen: a titled card holding a weight entry
 * row, and below it either a validation warning or a fee-and-balance row. The composable holds no
 * state. The caller owns the entered text and every derived value (isOut, isLowest, canDecrease,
 * canIncrease, totalFee). Edits go back to the caller through onExtractChange, onDecrease and
 * onIncrease. goldBarOnlyEnabled adds minus and plus step buttons around the input.
 */
package com.garderex.userapp.feature.wallet

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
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
import com.garderex.userapp.core.ui.theme.AppBorders
import com.garderex.userapp.core.ui.theme.AppShapes
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography

// ── 颜色 ──
private val ExchangeDivider = Color(0xFFF5F5F5)
/**
 * Used for both warning messages, so either validation failure shows in the same colour.
 */
private val ExchangeFee = Color(0xFFE84C3D)

@Composable
private fun WithdrawWeightSection(
    extract: String,
    onExtractChange: (String) -> Unit,
    accountWeight: Double,
    feePerGram: Double,
    totalFee: Double,
    isOut: Boolean,
    isLowest: Boolean,
    lowest: Double,
    goldBarOnlyEnabled: Boolean,
    canDecrease: Boolean,
    canIncrease: Boolean,
    onDecrease: () -> Unit,
    onIncrease: () -> Unit,
) {
    // The test tag lets UI tests find this whole section, including the warning area.
    Column(modifier = Modifier.fillMaxWidth().testTag("metal_exchange_weight_section"), verticalArrangement = Arrangement.spacedBy(AppSpacing.small)) {
        SectionTitle("提货克重")
        Column(
            modifier = Modifier.fillMaxWidth().heightIn(min = 100.dp).clip(AppShapes.card).background(WCardBg).padding(AppSpacing.large),
            verticalArrangement = Arrangement.spacedBy(AppSpacing.small),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth().heightIn(min = 42.dp).clip(AppShapes.tag).background(WCardBg).border(AppBorders.standard, ExchangeDivider, AppShapes.tag).padding(horizontal = AppSpacing.large),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(text = "提取克重", color = WTextDark, style = AppTypography.body, fontWeight = FontWeight.Medium)
                // This weighted spacer takes all free width, so the label stays at the start and
                // the input, buttons and unit are pushed to the end.
                Spacer(modifier = Modifier.weight(1f))
                // Step buttons appear only in gold-bar-only mode, and whether they are enabled
                // comes from canDecrease and canIncrease, so the step limits are decided by the
                // caller.
                if (goldBarOnlyEnabled) {
                    CompactStepButton("-", canDecrease, onDecrease)
                    Spacer(modifier = Modifier.width(AppSpacing.small))
                }
                // The raw text is passed through unparsed; parsing and range checks happen
                // wherever isOut and isLowest are computed.
                WeightInput(extract, onExtractChange)
                if (goldBarOnlyEnabled) {
                    Spacer(modifier = Modifier.width(AppSpacing.small))
                    CompactStepButton("+", canIncrease, onIncrease)
                }
                Spacer(modifier = Modifier.width(AppSpacing.small))
                Text(text = "克", color = WTextDark, style = AppTypography.body, fontWeight = FontWeight.Medium)
            }
        }
        // The minimum height keeps this slot at least 18dp tall whichever branch is shown.
        Box(
            modifier = Modifier.fillMaxWidth().heightIn(min = 18.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            // A warning replaces the fee row while the entered weight is invalid
            when {
                // isOut is tested first, so if both flags are true only the over-balance message
                // appears, quoting accountWeight formatted by fmt3.
                isOut -> Text(
                    text = "输入克重超过可提现克重，账户克重${fmt3(accountWeight)}克",
                    color = ExchangeFee,
                    style = AppTypography.assistLabel,
                )
                // The message states a three-decimal limit, but nothing here checks the number of
                // decimals.
                isLowest -> Text(
                    text = "最低${fmtWeightTrim(lowest)}克起兑换，最多三位小数",
                    color = ExchangeFee,
                    style = AppTypography.assistLabel,
                )
                else -> FeeAndBalanceRow(totalFee, feePerGram, accountWeight)
            }
        }
    }
}
