/*
 * Shows a modal confirmation for a material top-up: a heading, a card of weight figures read from
 * a MaterialTopUpConfirmation, and a cancel/confirm button pair. The caller owns all state and
 * passes in isLoading plus both callbacks. The dialog only reads them, so the caller must set
 * isLoading once onConfirm starts work and clear it when that work ends. While isLoading is true,
 * outside dismissal and both buttons are blocked, and the confirm button shows a spinner with
 * different text. PlanRow lays out each label/value line of the card.
 */
package com.garderex.userapp.feature.materialtopup

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.window.DialogProperties
import com.garderex.userapp.core.ui.AppDialog
import com.garderex.userapp.core.ui.theme.AppBorders
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppShapes
import com.garderex.userapp.core.ui.theme.AppSizes
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography

@Composable
fun MaterialTopUpConfirmDialog(
    confirmation: MaterialTopUpConfirmation,
    isLoading: Boolean,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit
) {
    AppDialog(
        onDismissRequest = { if (!isLoading) onDismiss() },
        properties = DialogProperties(
            usePlatformDefaultWidth = false
        )
    ) {
        Surface(
            modifier = Modifier.padding(horizontal = AppSpacing.large),
            shape = AppShapes.dialog,
            color = AppColors.surface
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(AppSpacing.section),
                verticalArrangement = Arrangement.spacedBy(AppSpacing.relaxed),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Column(
                    verticalArrangement = Arrangement.spacedBy(AppSpacing.small),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text("补料确认", color = AppColors.textPrimary, style = AppTypography.pageTitle)
                    Text(
                        "按金条最小规格补料，到账后可继续下单",
                        color = AppColors.textSecondary,
                        textAlign = TextAlign.Center,
                        style = AppTypography.hint
                    )
                }

                Surface(shape = AppShapes.card, color = AppColors.surfaceMuted) {
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(AppSpacing.cardContent),
                        verticalArrangement = Arrangement.spacedBy(AppSpacing.medium)
                    ) {
                        // Each value is printed as-is with a "g" suffix. A missingWeight of 3
                        // shows "3g", and any rounding depends on how the field's type converts to
                        // text.
                        PlanRow("余料缺口", "${confirmation.missingWeight}g")
                        // For example, a unitWeight of 5 and a quantity of 2 render as "5g × 2件".
                        PlanRow("补料规格", "${confirmation.unitWeight}g × ${confirmation.quantity}件")
                        HorizontalDivider(thickness = AppBorders.hairline, color = AppColors.borderStrong)
                        // totalWeight comes from its own field. It is not computed here from
                        // unitWeight and quantity, and nothing here checks it against them.
                        PlanRow("实际补入", "${confirmation.totalWeight}g", emphasized = true)
                    }
                }

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(AppSpacing.medium),
                    verticalAlignment = Alignment.Top
                ) {
                    // Both buttons take weight 1f, so they split the row equally. heightIn sets
                    // only a minimum, so a button whose label wraps can grow taller, and the Top
                    // alignment keeps the two buttons aligned at their top edges.
                    Button(
                        onClick = onDismiss,
                        modifier = Modifier
                            .weight(1f)
                            .heightIn(min = AppSizes.buttonMinHeight),
                        enabled = !isLoading,
                        shape = AppShapes.pill,
                        colors = ButtonDefaults.buttonColors(
                            containerColor = AppColors.surfaceMuted,
                            contentColor = AppColors.textSecondary
                        ),
                        contentPadding = PaddingValues(horizontal = AppSpacing.small, vertical = AppSpacing.small)
                    ) {
                        Text("取消", style = AppTypography.button)
                    }
                    Button(
                        onClick = onConfirm,
                        modifier = Modifier
                            .weight(1f)
                            .heightIn(min = AppSizes.buttonMinHeight),
                        enabled = !isLoading,
                        shape = AppShapes.pill,
                        colors = ButtonDefaults.buttonColors(
                            containerColor = AppColors.actionGold,
                            contentColor = AppColors.textPrimary
                        ),
                        contentPadding = PaddingValues(horizontal = AppSpacing.small, vertical = AppSpacing.small)
                    ) {
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(AppSpacing.small),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // The spinner is added only while loading. spacedBy puts gaps only
                            // between children that are present, so the label has no leading gap
                            // when the spinner is absent.
                            if (isLoading) {
                                CircularProgressIndicator(
                                    modifier = Modifier.size(AppSizes.progressSmall),
                                    color = AppColors.textSecondary,
                                    strokeWidth = AppBorders.progress
                                )
                            }
                            Text(if (isLoading) "下单中…" else "继续补料", style = AppTypography.button)
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun PlanRow(label: String, value: String, emphasized: Boolean = false) {
    // The label and value share the row by weights of 1 and 2. The label gets a third of the width
    // and the value two thirds, right-aligned, and long text wraps inside its share.
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        Text(label, modifier = Modifier.weight(1f).padding(end = AppSpacing.small), color = AppColors.textSecondary, style = AppTypography.body)
        Text(
            value,
            modifier = Modifier.weight(2f),
            color = if (emphasized) AppColors.textGold else AppColors.textPrimary,
            textAlign = TextAlign.End,
            style = if (emphasized) AppTypography.keyData else AppTypography.body
        )
    }
}
