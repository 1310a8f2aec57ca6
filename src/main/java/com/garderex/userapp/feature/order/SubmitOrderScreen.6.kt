/*
 * Renders the bottom bar of the order-confirmation screen: an agreement checkbox row above a line
 * holding the payable total and a fixed-width submit button. All state comes in as parameters, and
 * the footer only reports taps through its three callbacks, so the caller owns the agreement flag,
 * the submitting flag and the total. mallType switches the presentation: 0 puts a currency sign
 * before the amount and any other value puts a unit label after it. Only 1 adds a top divider,
 * baseline alignment and bold rather than extra-bold weight.
 */
package com.garderex.userapp.feature.order

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import com.garderex.userapp.core.ui.AppAgreementRow
import com.garderex.userapp.core.ui.AppAgreementText
import com.garderex.userapp.core.ui.AppSubmitButton
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography

/**
 * Theme colors are aliased once at file level so the footer refers to them by role.
 */
private val CardBg = AppColors.surface
private val PriceRed = AppColors.price
private val TextGray = AppColors.textSecondary
private val FooterDivider = AppColors.divider

// Footer holding the agreement row, the payable total and the submit button.
@Composable
private fun OrderConfirmFooter(
    mallType: Int,
    payTotal: String,
    agreed: Boolean,
    submitting: Boolean,
    onToggleAgreement: () -> Unit,
    onOpenAgreement: () -> Unit,
    onSubmit: () -> Unit,
) {
    // background comes before navigationBarsPadding and the inner padding, so the surface color
    // also fills the inset area under the system navigation bar.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .testTag("submit_order_footer")
            .background(CardBg)
            .navigationBarsPadding()
            .then(
                if (mallType == 1) {
                    // Draws a 1dp line across the top edge of the area inside the navigation
                    // insets, behind the content. The stroke is centered on y = 0.
                    Modifier.drawBehind {
                        drawLine(
                            color = FooterDivider,
                            start = Offset.Zero,
                            end = Offset(size.width, 0f),
                            strokeWidth = 1.dp.toPx(),
                        )
                    }
                } else {
                    // The empty Modifier leaves the chain unchanged for every mallType other than
                    // 1.
                    Modifier
                },
            )
            .padding(
                start = AppSpacing.large,
                top = AppSpacing.medium,
                end = AppSpacing.large,
                bottom = AppSpacing.large,
            ),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Only the second text span takes clicks and opens the agreement, while the check itself
        // calls onToggleAgreement.
        AppAgreementRow(
            checked = agreed,
            onCheckedChange = onToggleAgreement,
            text = listOf(
                AppAgreementText("已阅读并同意 "),
                AppAgreementText("《云加工服务协议》", onClick = onOpenAgreement),
            ),
            modifier = Modifier.testTag("checkout_agreement"),
        )

        Spacer(Modifier.height(AppSpacing.medium))

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // For mallType 1 both texts align by baseline, so the smaller label and the larger
                // amount share one baseline. Other types fall back to the Row's vertical centering
                // and the style's default line height and letter spacing.
                Text(
                    text = "合计:",
                    style = AppTypography.body,
                    color = TextGray,
                    modifier = if (mallType == 1) Modifier.alignByBaseline() else Modifier,
                    lineHeight = if (mallType == 1) AppTypography.body.lineHeight else TextUnit.Unspecified,
                    letterSpacing = if (mallType == 1) AppTypography.letterSpacing else TextUnit.Unspecified,
                )
                Spacer(Modifier.width(AppSpacing.tiny))
                // payTotal is shown exactly as passed, with no formatting. For example, "12.50"
                // becomes "¥ 12.50" for type 0 and "12.50" followed by the unit label otherwise.
                Text(
                    text = if (mallType == 0) "¥ $payTotal" else "$payTotal 贝币",
                    style = AppTypography.keyData,
                    color = PriceRed,
                    fontWeight = if (mallType == 1) FontWeight.Bold else FontWeight.ExtraBold,
                    modifier = if (mallType == 1) Modifier.alignByBaseline() else Modifier,
                    lineHeight = if (mallType == 1) AppTypography.keyData.lineHeight else TextUnit.Unspecified,
                    letterSpacing = if (mallType == 1) AppTypography.letterSpacing else TextUnit.Unspecified,
                )
            }

            // The weighted spacer takes all leftover width, which pushes the 140dp button to the
            // right edge.
            Spacer(Modifier.weight(1f))

            // The button shows its loading state for as long as submitting is true.
            AppSubmitButton(
                text = "立即结算",
                onClick = onSubmit,
                modifier = Modifier.width(140.dp),
                loading = submitting,
            )
        }
    }
}
