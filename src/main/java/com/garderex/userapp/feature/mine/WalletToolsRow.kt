/*
 * The wallet shortcuts of the mine page: recharge, withdraw and customer service side by side,
 * each a tappable label.
 */
package com.garderex.userapp.feature.mine

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography

/**
 * Stateless: the row only forwards taps to the three callbacks it is given, and the caller decides
 * what each one does.
 */
@Composable
fun WalletToolsRow(
    onRechargeClick: () -> Unit,
    onWithdrawClick: () -> Unit,
    onServiceClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Each Box takes weight(1f), which splits the row's full width into three equal cells.
    Row(modifier.fillMaxWidth().background(AppColors.surface).padding(vertical = AppSpacing.medium)) {
        // Each pair is destructured, so the label both draws the text and forms the test tag, such
        // as wallet_tools_充值. Renaming a label therefore also changes its test tag.
        listOf("充值" to onRechargeClick, "提现" to onWithdrawClick, "客服" to onServiceClick).forEach { (label, onClick) ->
            Box(
                Modifier.weight(1f).clickable(onClick = onClick).testTag("wallet_tools_$label"),
                contentAlignment = Alignment.Center,
            ) {
                // The label is centred in its cell by the Box's contentAlignment.
                Text(label, style = AppTypography.body, color = AppColors.textPrimary)
            }
        }
    }
}
