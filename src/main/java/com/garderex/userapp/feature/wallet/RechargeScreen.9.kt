/*
 * Renders one bank-account line of the recharge screen, showing a label and a value, with a button
 * that hands a copy string to the caller. The function does no copying itself and keeps no state.
 * Everything it needs comes in as parameters, and its only output is the onCopy callback.
 */
package com.garderex.userapp.feature.wallet

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.text.font.FontWeight
import com.garderex.userapp.core.ui.theme.AppBorders
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppSizes
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography
import org.jetbrains.compose.resources.painterResource
import userapp.shared.generated.resources.Res
import userapp.shared.generated.resources.shop_copy

/**
 * The label is drawn in the primary text colour and the value in the hint colour.
 */
private val RechargeText = AppColors.textPrimary
private val RechargeHint = AppColors.textHint

// Bank account row: label and value on the left, a copy button on the right, a divider below.
@Composable
private fun RechargeBankAccountField(
    label: String,
    value: String,
    copyValue: String,
    onCopy: (String) -> Unit,
) {
    // The Row and the divider Box are emitted as two siblings, so the parent layout decides how
    // they stack.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = AppSpacing.medium, top = AppSpacing.large, end = AppSpacing.medium, bottom = AppSpacing.small),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight 1f gives the text column all the width the button leaves, which pushes the button
        // to the far end.
        Column(modifier = Modifier.weight(1f)) {
            Text(label, style = AppTypography.hint, color = RechargeText, fontWeight = FontWeight.Bold)
            Text(value, style = AppTypography.body, color = RechargeHint)
        }
        // The callback gets copyValue rather than value, so the copied text can differ from the
        // text shown. The button uses the minimum button height as its touch target, while the
        // icon inside stays small.
        IconButton(onClick = { onCopy(copyValue) }, modifier = Modifier.size(AppSizes.buttonMinHeight)) {
            Image(
                painter = painterResource(Res.drawable.shop_copy),
                contentDescription = "复制$label",
                modifier = Modifier.size(AppSizes.iconSmall),
                colorFilter = ColorFilter.tint(AppColors.textGold),
            )
        }
    }
    // A full-width box one hairline tall, filled with the divider colour, draws the rule under the
    // row.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(AppBorders.hairline)
            .background(AppColors.rechargeAccountDivider),
    )
}
