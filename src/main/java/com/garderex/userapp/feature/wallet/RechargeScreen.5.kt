/*
 * Supplies the parts of a recharge method picker. A filter turns the available methods into an
 * ordered tab list. A tap handler turns a tab into the concrete method passed to the callback. A
 * tile composable draws one tab. Both YIKE methods share one tab keyed by YIKE_ALIPAY, so the
 * filter shows that key and the tap handler resolves it back to a real YIKE method using the
 * current RechargeState.
 */
package com.garderex.userapp.feature.wallet

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.garderex.userapp.core.ui.theme.AppBorders
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppShapes
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography
import com.garderex.userapp.domain.model.RechargeMethod

/**
 * Private aliases of theme colours let the gold selection accent, label colour and hint colour for
 * this screen change in one place.
 */
private val RechargeGold = AppColors.actionGold
private val RechargeText = AppColors.textPrimary
private val RechargeHint = AppColors.textHint

// The online-payment tab stands for both YIKE methods: keep the current YIKE choice,
// otherwise prefer YIKE_ALIPAY when it is available, else fall back to YIKE_WECHAT.
private fun selectRechargeTab(
    onSelectMethod: (RechargeMethod) -> Unit,
    method: RechargeMethod,
    state: RechargeState
) {
    val resolved = if (method == RechargeMethod.YIKE_ALIPAY) {
        // For example, if the current method is YIKE_WECHAT, tapping the shared tab keeps
        // YIKE_WECHAT. If the current method is BANK_TRANSFER and only YIKE_WECHAT is available,
        // YIKE_ALIPAY is skipped and the result is YIKE_WECHAT. The last fallback is not checked
        // against availableMethods.
        state.method?.takeIf { it == RechargeMethod.YIKE_ALIPAY || it == RechargeMethod.YIKE_WECHAT }
            ?: RechargeMethod.YIKE_ALIPAY.takeIf { it in state.availableMethods }
            ?: RechargeMethod.YIKE_WECHAT
    } else {
        // Every other tab maps to itself unchanged.
        method
    }
    onSelectMethod(resolved)
}

// Tabs shown in fixed order; the YIKE_ALIPAY tab is visible if either YIKE method is available.
fun rechargeVisibleTabs(available: List<RechargeMethod>): List<RechargeMethod> =
    listOf(
        RechargeMethod.ALIPAY_DIRECT,
        RechargeMethod.YIKE_ALIPAY,
        RechargeMethod.ALIPAY_TRANSFER,
        RechargeMethod.BANK_TRANSFER
    ).filter { method ->
        if (method == RechargeMethod.YIKE_ALIPAY) {
            // For example, available [BANK_TRANSFER, YIKE_WECHAT] gives [YIKE_ALIPAY,
            // BANK_TRANSFER]. Input order and duplicates do not matter, YIKE_WECHAT never becomes
            // its own tab, and an empty list gives no tabs.
            RechargeMethod.YIKE_ALIPAY in available || RechargeMethod.YIKE_WECHAT in available
        } else {
            method in available
        }
    }

// Bordered tile with icon, label and hint; a gold check badge marks the selected method.
@Composable
private fun RechargeMethodCard(
    method: RechargeMethod,
    selected: Boolean,
    modifier: Modifier,
    onClick: () -> Unit
) {
    val onlinePayment = "\u5728\u7ebf\u652f\u4ed8"
    // The when is an expression, so it must cover every RechargeMethod, and a new method will not
    // compile until it gets a label here. Both YIKE methods use the same text as onlinePayment.
    val label = when (method) {
        RechargeMethod.ALIPAY_DIRECT -> "\u652f\u4ed8\u5b9d\u76f4\u5145"
        RechargeMethod.YIKE_ALIPAY, RechargeMethod.YIKE_WECHAT -> "\u5728\u7ebf\u652f\u4ed8"
        RechargeMethod.ALIPAY_TRANSFER -> "\u652f\u4ed8\u5b9d\u8f6c\u8d26"
        RechargeMethod.BANK_TRANSFER -> "\u94f6\u884c\u5361"
    }
    // clip comes before background so the fill follows the card shape. The click modifier is last
    // so the whole tile, border included, reacts to taps. Width comes from the caller's modifier,
    // and height is at least 100 dp.
    Box(
        modifier = modifier
            .heightIn(min = 100.dp)
            .clip(AppShapes.card)
            .background(AppColors.surface)
            .border(
                width = if (selected) AppBorders.emphasis else AppBorders.standard,
                color = if (selected) RechargeGold else AppColors.border,
                shape = AppShapes.card
            )
            .noRippleClickable(onClick)
    ) {
        Column(
            modifier = Modifier.align(Alignment.Center),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            RechargeMethodIcon(method)
            Spacer(Modifier.height(AppSpacing.tiny))
            Text(
                text = label,
                color = RechargeText,
                fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium,
                maxLines = 1,
                style = AppTypography.hint
            )
            // Only ALIPAY_DIRECT and YIKE_ALIPAY get onlinePayment as their hint. Every other
            // method, YIKE_WECHAT included, gets the other hint text.
            Text(
                text = if (method != RechargeMethod.ALIPAY_DIRECT && method != RechargeMethod.YIKE_ALIPAY) {
                    "\u8f6c\u8d26\u5145\u503c"
                } else {
                    onlinePayment
                },
                color = RechargeHint,
                maxLines = 1,
                style = AppTypography.assistLabel
            )
        }
        // The badge is aligned to the top-end corner of the outer Box, drawn over the centred
        // column, and composed only while selected.
        if (selected) {
            Box(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(AppSpacing.tiny)
                    .size(14.dp)
                    .background(RechargeGold, AppShapes.circle),
                contentAlignment = Alignment.Center
            ) {
                CheckMark(Modifier.size(8.dp))
            }
        }
    }
}
