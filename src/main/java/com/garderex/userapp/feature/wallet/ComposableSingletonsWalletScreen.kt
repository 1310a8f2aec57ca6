/*
 * Supplies the button-styled text label for a RowScope slot on the wallet screen that adds a
 * payout account.
 */
package com.garderex.userapp.feature.wallet

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.garderex.userapp.core.ui.theme.AppTypography

internal val walletAddPayoutAccountButtonContent: @Composable RowScope.() -> Unit = {
    Text(
        text = "新增到账账户",
        style = AppTypography.button
    )
}
