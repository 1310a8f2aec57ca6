/*
 * Renders the wallet recharge flow's fee rows and its bottom action bar, and works out the fee
 * rate and percent text for online payment methods. The bar is driven by `RechargeState`: step 0
 * shows a single Next button gated by `methodSelectionError`, and later steps show the agreement
 * row with Submit and Previous actions. Whether the method counts as online sets the primary
 * button's label and enablement. All taps are passed up as callbacks and no state is kept here.
 */
package com.garderex.userapp.feature.wallet

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.union
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import com.garderex.userapp.core.ui.AppAgreementRow
import com.garderex.userapp.core.ui.AppAgreementText
import com.garderex.userapp.core.ui.AppSubmitAction
import com.garderex.userapp.core.ui.AppSubmitActions
import com.garderex.userapp.core.ui.AppSubmitButton
import com.garderex.userapp.core.ui.LocalAppHostSafeAreaInsets
import com.garderex.userapp.core.ui.appHostInsetToLocal
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography
import com.garderex.userapp.domain.model.RechargeMethod

/**
 * Only these three methods count as online; every other method takes the offline submit path in
 * the bottom bar.
 */
private fun RechargeMethod.isOnlineRecharge(): Boolean = this == RechargeMethod.ALIPAY_DIRECT || this == RechargeMethod.YIKE_ALIPAY || this == RechargeMethod.YIKE_WECHAT

private val RechargeText = AppColors.textPrimary
private val RechargeHint = AppColors.textHint
private val RechargeRed = Color(0xFFF52929)

private fun RechargeMethod.requiresTransferAccount(): Boolean = this == RechargeMethod.ALIPAY_TRANSFER || this == RechargeMethod.BANK_TRANSFER

// Fee rate of the selected online method; null when unknown, not finite or negative.
fun rechargePreviewRate(state: RechargeState): Double? {
    val rate = when (state.method) {
        RechargeMethod.ALIPAY_DIRECT -> state.directAlipayFeeRatePercent
        RechargeMethod.YIKE_ALIPAY -> state.yikeAlipayFeeRatePercent?.toDoubleOrNull()
        RechargeMethod.YIKE_WECHAT -> state.yikeWechatFeeRatePercent?.toDoubleOrNull()
        else -> null
    }
    // NaN, infinities and negatives such as -0.5 become null, so callers treat them like an
    // unknown rate.
    return rate?.takeIf { it.isFinite() && it >= 0.0 }
}

// Whole rates are shown without a fraction part.
fun formatRechargePercent(rate: Double): String =
    (if (rate % 1.0 == 0.0) rate.toInt().toString() else rate.toString()) + "%"

/**
 * A two-column label and value row; `emphasize` makes the value red and bold in the section title
 * style.
 */
@Composable
private fun DirectFeeRow(label: String, value: String, emphasize: Boolean = false) {
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
        Text(
            label,
            color = if (emphasize) RechargeText else RechargeHint,
            fontWeight = if (emphasize) FontWeight.Medium else FontWeight.Normal,
            style = AppTypography.body
        )
        // The line height always comes from `sectionTitle`, so plain and emphasized rows share the
        // same height.
        Text(
            value,
            color = if (emphasize) RechargeRed else RechargeText,
            fontWeight = if (emphasize) FontWeight.Bold else FontWeight.Normal,
            lineHeight = AppTypography.sectionTitle.lineHeight,
            style = if (emphasize) AppTypography.sectionTitle else AppTypography.body
        )
    }
}

/**
 * Bottom bar of the recharge flow; callbacks are only invoked, and the step and agreement changes
 * they trigger are made by the caller.
 */
@Composable
private fun RechargeBottomBar(
    state: RechargeState, canSubmit: Boolean, onNext: () -> Unit, onPrevious: () -> Unit,
    onToggleAgreement: () -> Unit, onOpenAgreement: () -> Unit, onOpenAntiFraud: () -> Unit, onSubmit: () -> Unit
) {
    val onlineRecharge = state.method.isOnlineRecharge()
    val safeAreaInsets = LocalAppHostSafeAreaInsets.current
    val density = LocalDensity.current
    // The host bottom inset is added as a window inset and also taken off the bottom padding, so
    // with medium 12dp and an inset of 20dp the padding becomes 0 instead of stacking.
    val bottomHostInset = appHostInsetToLocal(safeAreaInsets.bottom, density)
    Column(
        modifier = Modifier.fillMaxWidth().background(AppColors.surface).imePadding().windowInsetsPadding(WindowInsets.navigationBars.union(WindowInsets(bottom = bottomHostInset)))
            .padding(start = AppSpacing.large, top = AppSpacing.medium, end = AppSpacing.large, bottom = (AppSpacing.medium - bottomHostInset).coerceAtLeast(AppSpacing.none)),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start
    ) {
        // On step 0, Next is enabled only while `methodSelectionError` returns null.
        if (state.step == 0) {
            AppSubmitButton("下一步", onNext, enabled = methodSelectionError(state) == null)
        } else {
            // One checkbox stands for both agreements and shows checked only when both flags are
            // true; a tap goes to the single toggle callback.
            AppAgreementRow(checked = state.agreed && state.antiFraudAgreed, onCheckedChange = onToggleAgreement, segments = listOf(
                AppAgreementText("我已阅读并同意"), AppAgreementText("《充值协议》", onClick = onOpenAgreement), AppAgreementText("《反诈安全协议》", onClick = onOpenAntiFraud)
            ))
            Spacer(Modifier.height(AppSpacing.medium))
            // Offline methods leave the primary button enabled even when `canSubmit` is false;
            // `isSubmitting` shows the loading state.
            AppSubmitActions(
                primary = AppSubmitAction(if (onlineRecharge) "立即充值" else "提交申请", onSubmit, enabled = canSubmit || !onlineRecharge, loading = state.isSubmitting),
                secondary = AppSubmitAction("上一步", onPrevious)
            )
        }
    }
}
