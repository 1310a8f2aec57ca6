/*
 * The payment result page: the outcome PaymentResultViewModel read back for the order (or the one
 * the checkout passed while the query runs), the order number, time, method and amount, and the
 * ways on: the order or the home page.
 */
package com.garderex.userapp.feature.order

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.garderex.userapp.core.ui.AppPageScaffold
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppShapes
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography

/**
 * Renders whatever PaymentResultViewModel currently exposes and only reports taps upward through
 * the three callbacks. The composable itself starts no queries and holds no state of its own.
 */
@Composable
internal fun PaymentResultScreen(
    viewModel: PaymentResultViewModel,
    onBack: () -> Unit,
    onViewOrder: (orderNo: String, mallType: Int) -> Unit,
    onGoHome: () -> Unit,
) {
    // Every new uiState emission recomposes the page. Collection pauses while the lifecycle is
    // below STARTED, so updates that arrive in the background show up once the page is visible
    // again.
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    // The page path embeds the raw orderNo, so a blank number gives "payment_result/" with nothing
    // after the slash.
    AppPageScaffold(title = "支付结果", pagePath = "payment_result/${state.orderNo}", onBack = onBack, containerColor = AppColors.background) { padding ->
        Column(
            Modifier.fillMaxSize().padding(padding).padding(AppSpacing.large),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(AppSpacing.medium),
        ) {
            // The circle is red-toned (the price colour) whenever isSuccess is false. That
            // includes the loading phase, so a query still running over a failed checkout outcome
            // shows a spinner on the failure colour.
            Box(
                Modifier.size(64.dp).clip(CircleShape).background(if (state.isSuccess) AppColors.success else AppColors.price),
                contentAlignment = Alignment.Center,
            ) {
                // While loading, the spinner replaces only the ✓ or ! symbol. The title below
                // still reads success or failure from isSuccess.
                if (state.loading) CircularProgressIndicator(Modifier.size(28.dp), color = Color.White, strokeWidth = 3.dp)
                else Text(if (state.isSuccess) "✓" else "!", color = Color.White, style = AppTypography.largeSymbol)
            }
            Text(
                if (state.isSuccess) "支付成功" else "支付失败",
                color = AppColors.textPrimary,
                fontWeight = FontWeight.Bold,
                style = AppTypography.pageTitle,
                modifier = Modifier.testTag("payment_result_title"),
            )
            // The reason line appears only on failure and only when the reason has visible text. A
            // success with a stale reason, or a blank reason, shows nothing.
            if (!state.isSuccess && state.failReason.isNotBlank()) Text(state.failReason, color = AppColors.price, style = AppTypography.body)
            Column(
                Modifier.fillMaxWidth().clip(AppShapes.card).background(AppColors.surface).padding(AppSpacing.medium),
                verticalArrangement = Arrangement.spacedBy(AppSpacing.small),
            ) {
                // Only the order number gets a "-" placeholder. The time, method and amount rows
                // print their strings as they are, so a blank value leaves the right side empty.
                ResultRow("订单编号", state.orderNo.ifBlank { "-" })
                ResultRow("下单时间", state.createTime)
                ResultRow("支付方式", state.payMethod)
                ResultRow("支付金额", state.payAmount)
            }
            // This hint depends only on liveReportFailed, so it can appear under a successful
            // payment as well as a failed one.
            if (state.liveReportFailed) Text("直播成交记录同步失败，稍后将自动重试", color = AppColors.textSecondary, style = AppTypography.hint)
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(AppSpacing.medium)) {
                OutlinedButton(onClick = onGoHome, modifier = Modifier.weight(1f)) { Text("返回首页", color = AppColors.textPrimary) }
                // Passes the raw orderNo, not the "-" placeholder shown above, together with
                // mallType. A blank order number therefore reaches onViewOrder as an empty string.
                Button(
                    onClick = { onViewOrder(state.orderNo, state.mallType) },
                    colors = ButtonDefaults.buttonColors(containerColor = AppColors.actionGold),
                    modifier = Modifier.weight(1f).testTag("payment_result_view_order"),
                ) { Text("查看订单", color = Color.White) }
            }
        }
    }
}

/**
 * Lays out one summary line with the label pushed to the left edge and the value to the right edge
 * of the card.
 */
@Composable
private fun ResultRow(label: String, value: String) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
        Text(label, color = AppColors.textSecondary, style = AppTypography.body)
        Text(value, color = AppColors.textPrimary, style = AppTypography.body)
    }
}
