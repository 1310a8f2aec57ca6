/*
 * Renders the bottom bar of the flash-sale confirmation screen entirely from one
 * FlashSaleConfirmState and holds no state of its own, forwarding every tap to caller-supplied
 * callbacks. The agreement row sits above a row holding the price and the submit button. The
 * button's enabled flag, label and spinner are recomputed from the state on each recomposition.
 */
package com.garderex.userapp.feature.flashsale

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import com.garderex.userapp.core.ui.AppSubmitButton
import com.garderex.userapp.core.ui.theme.AppBorders
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography

/**
 * Fixed colours used only by this bar, alongside the shared AppColors theme.
 */
private val GoldPrimary = Color(0xFFF8C008)
  private val TextDark = Color(0xFF282828)
  private val PriceRed = Color(0xFFFC5445)
  private val White = Color(0xFFFFFFFF)

// Bottom bar: agreement row, total price and the submit button with countdown.
@Composable
  private fun ConfirmFooter(
    state: FlashSaleConfirmState,
    onToggleAgreement: () -> Unit,
    onOpenAgreement: () -> Unit,
    onOpenAntiFraudAgreement: () -> Unit,
    onSubmit: () -> Unit,
    modifier: Modifier = Modifier,
  ) {
    // The background is applied before the inset paddings, so white also fills the area behind the
    // navigation bar and keyboard insets that lift the content.
    Column(
      modifier = modifier
        .fillMaxWidth()
        .background(White)
        .navigationBarsPadding()
        .imePadding(),
      verticalArrangement = Arrangement.Top,
      horizontalAlignment = Alignment.Start,
    ) {
      // The arguments are positional, so their order must match AgreementSection's parameter
      // order.
      AgreementSection(
        state.agreementChecked,
        onToggleAgreement,
        onOpenAgreement,
        onOpenAntiFraudAgreement,
      )

      Row(
        modifier = Modifier
          .fillMaxWidth()
          .padding(
            start = AppSpacing.large,
            top = 0.dp,
            end = AppSpacing.large,
            bottom = AppSpacing.small,
          ),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
      ) {
        // weight(1f) gives the price group all the width the button leaves free, so a long amount
        // is ellipsized instead of pushing the button out.
        Row(
          Modifier.weight(1f),
          verticalAlignment = Alignment.Bottom,
        ) {
          Text(
            text = "合计: ",
            color = TextDark,
            style = AppTypography.body,
          )
          Text(
            text = "¥${flashSaleDisplayPayAmount(state)}",
            color = PriceRed,
            style = AppTypography.pageTitle,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
          )
          // While isComputingPrice is true, a small gold spinner sits to the right of the amount.
          if (state.isComputingPrice) {
            Spacer(Modifier.width(AppSpacing.small))
            CircularProgressIndicator(
              modifier = Modifier.size(14.dp),
              strokeWidth = AppBorders.progress,
              color = GoldPrimary,
            )
          }
        }

        // All four conditions must hold. For example, a confirmed price that is being recomputed
        // still disables the button until computation ends.
        val confirmEnabled =
          !flashSalePaymentLocked(state) && !state.isExpired && !state.isComputingPrice &&
            state.isPriceConfirmed
        val submitText = buildAnnotatedString {
          append(if (state.isExpired) "订单已过期" else "立即结算")
          // The suffix appears only while the order is not expired and seconds remain. At 45
          // seconds the label reads 立即结算(45), with the number in the countdown colour. At 0 only
          // 立即结算 is shown.
          if (!state.isExpired && state.remainingSeconds > 0) {
            withStyle(
              SpanStyle(color = AppColors.countdown),
            ) {
              append("(${state.remainingSeconds})")
            }
          }
        }
        // IntrinsicSize.Max sizes the button to its full label but never below 120dp. The spinner
        // covers both submitting and payment preparation.
        AppSubmitButton(
          text = submitText,
          onClick = onSubmit,
          modifier = Modifier
            .widthIn(min = 120.dp)
            .width(IntrinsicSize.Max),
          enabled = confirmEnabled,
          loading = state.isSubmitting || state.isPreparingPayment,
          maxLines = 1,
        )
      }
    }
  }
