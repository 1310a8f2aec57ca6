/*
 * Draws the wallet's withdrawal form from a WalletState snapshot and sends every user action back
 * to WalletViewModel as a WalletEvent. The form never changes state itself. Typing, picking an
 * account and picking a coupon each become an event, and the screen shows the result only when the
 * model publishes a new state. The amount, fee and received figures are read straight from state,
 * so this code does no arithmetic. It only chooses fallback text when a value is missing.
 */
package com.garderex.userapp.feature.wallet

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppShapes
import com.garderex.userapp.core.ui.theme.AppSizes
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography
import com.garderex.userapp.core.util.HtmlContent

import org.jetbrains.compose.resources.painterResource

import userapp.shared.generated.resources.Res
import userapp.shared.generated.resources.home_tips
import userapp.shared.generated.resources.shop_go

/**
 * The form's text and hint colors reuse the theme colors, while the two colors below are fixed for
 * the currency sign and the tips panel.
 */
private val WithdrawText = AppColors.textPrimary
private val WithdrawHint = AppColors.textHint
private val WithdrawRed = Color(0xFFFD5F3C)
private val WithdrawTipsBg = Color(0xFFFEF2CE)

/**
 * WithdrawForm stacks three sections: the payout account, the amount with its fee breakdown, and
 * the coupon choice with optional tips.
 */
@Composable
private fun WithdrawForm(
    state: WalletState,
    model: WalletViewModel,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(AppSpacing.small),
        verticalArrangement = Arrangement.spacedBy(AppSpacing.small),
    ) {
        WithdrawSection {
            SectionTitle("到账账户")
            // The account row only renders state.selectedAccount, and tapping it asks the model to
            // open the picker.
            AccountRow(
                state.selectedAccount,
                { model.sendEvent(WalletEvent.OpenAccountPicker) },
            )
        }

        WithdrawSection {
            SectionTitle("提现金额")
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 44.dp)
                    .clip(AppShapes.input)
                    .background(AppColors.surfaceMuted)
                    .padding(horizontal = AppSpacing.medium, vertical = AppSpacing.small),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = "¥",
                    color = WithdrawRed,
                    fontWeight = FontWeight.Bold,
                    style = AppTypography.symbol,
                )
                Spacer(Modifier.width(AppSpacing.small))
                // The Box draws its children on top of each other, so the placeholder sits under
                // the empty text field rather than beside it.
                Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                    // isBlank also treats an all-whitespace amount as empty, so the placeholder
                    // shows over those spaces as well.
                    if (state.withdrawAmount.isBlank()) {
                        Text(
                            text = "请输入提现金额",
                            color = WithdrawHint,
                            style = AppTypography.body,
                        )
                    }
                    // The field is fully controlled: onValueChange only sends AmountChanged, and
                    // the visible text updates only once the model writes the new withdrawAmount
                    // back into state.
                    BasicTextField(
                        value = state.withdrawAmount,
                        onValueChange = { model.sendEvent(WalletEvent.AmountChanged(it)) },
                        modifier = Modifier
                            .fillMaxWidth()
                            .testTag("withdraw_amount_input"),
                        enabled = state.isWithdrawing.not(),
                        textStyle = AppTypography.body.copy(
                            color = WithdrawText,
                            lineHeight = AppTypography.proportionalLineHeight,
                        ),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                        singleLine = true,
                    )
                }
                Spacer(Modifier.width(AppSpacing.small))
                // If either balance or its cashBalance is null, the label reads "--" instead of a
                // formatted amount.
                val availableText = state.balance?.cashBalance?.formatYuan() ?: "--"
                Text(
                    text = "可用余额$availableText",
                    color = WithdrawHint,
                    style = AppTypography.hint,
                )
            }

            Column(verticalArrangement = Arrangement.spacedBy(AppSpacing.tiny)) {
                // A null fee shows as "0.00", so the row still renders before any fee has been
                // computed.
                FeeRow("提现手续费比例:${formatRate(state.feeRateBps)}", "提现手续费:¥${state.fee?.formatYuan() ?: "0.00"}")
                // A null received amount also falls back to "0.00", while the amount on the left
                // is passed through displayAmount rather than shown raw.
                FeeRow("提现金额:¥${displayAmount(state.withdrawAmount)}", "实际到账金额:¥${state.received?.formatYuan() ?: "0.00"}", true)
            }
        }

        WithdrawSection {
            // The whole row opens the coupon picker on tap, without a ripple.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .noRippleClickable { model.sendEvent(WalletEvent.OpenCouponPicker) },
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The title box and the value text both take weight 1f, so each gets half the
                // row's spare width.
                Box(modifier = Modifier.weight(1f)) {
                    SectionTitle("提现加速券")
                }
                Text(
                    text = state.selectedCoupon?.name ?: if (state.coupons.isEmpty()) "暂无可用" else "请选择",
                    modifier = Modifier.weight(1f),
                    color = WithdrawHint,
                    textAlign = TextAlign.End,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = AppTypography.body,
                )
                Spacer(Modifier.width(AppSpacing.tiny))
                Image(
                    painter = painterResource(Res.drawable.shop_go),
                    contentDescription = null,
                    modifier = Modifier.size(AppSizes.iconSmall),
                )
            }
            // The tips panel is left out entirely when tipsContent is blank, so no empty yellow
            // box appears.
            if (state.tipsContent.isNotBlank()) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(AppShapes.card)
                        .background(WithdrawTipsBg)
                        .padding(AppSpacing.medium),
                    verticalAlignment = Alignment.Top,
                ) {
                    Image(
                        painter = painterResource(Res.drawable.home_tips),
                        contentDescription = null,
                        modifier = Modifier.size(AppSizes.iconSmall),
                    )
                    Spacer(Modifier.width(AppSpacing.small))
                    // The weighted column keeps the HTML tips within the width left after the
                    // icon, so long text wraps instead of pushing past the row.
                    Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
                        HtmlContent(
                            html = state.tipsContent,
                            color = AppColors.textGold,
                            style = AppTypography.hint,
                        )
                    }
                }
            }
        }
    }
}
