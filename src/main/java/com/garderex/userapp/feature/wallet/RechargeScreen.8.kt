/*
 * Renders two private wallet recharge building blocks from a RechargeAccount: a selectable card
 * that summarises one account, and a bank transfer panel whose fields can be copied. Both branch
 * on RechargeMethod, and only BANK_TRANSFER uses cardNumber and bankName. Neither keeps its own
 * state: selection and copy handling come from the caller through selected, onClick and onCopy.
 */
package com.garderex.userapp.feature.wallet

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppShapes
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography
import com.garderex.userapp.domain.model.RechargeAccount
import com.garderex.userapp.domain.model.RechargeMethod

/**
 * Both composables share these colours, so primary lines and hint lines look the same on the card
 * and in the panel.
 */
private val RechargeText = AppColors.textPrimary
private val RechargeHint = AppColors.textHint

/**
 * Draws one account as a tappable row. The selected flag only changes RechargeSelectionMark, so
 * the caller must update it from onClick.
 */
@Composable
private fun RechargeAccountCard(
    account: RechargeAccount,
    selected: Boolean,
    onClick: () -> Unit
) {
    // Bank transfer cards show an extra card number line, so they are taller
    val topInfoHeight =
        if (account.method == RechargeMethod.BANK_TRANSFER) 91.dp else 69.dp

    // heightIn sets a minimum only, so larger text can still make the row taller. clip comes
    // before background so the fill follows the card shape, and the padding is applied after
    // noRippleClickable so the padded edge also takes taps.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = topInfoHeight)
            .clip(AppShapes.largeCard)
            .background(AppColors.surface)
            .noRippleClickable(onClick = onClick)
            .padding(horizontal = AppSpacing.large),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        RechargeMethodIcon(account.method)
        Spacer(modifier = Modifier.width(AppSpacing.medium))
        // weight(1f) gives the text column all the width left over, which keeps the selection mark
        // against the trailing edge.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(AppSpacing.tiny),
            horizontalAlignment = Alignment.Start
        ) {
            // Every line is limited to one line of text, so a long name or number is cut off
            // rather than making the card taller.
            Text(
                text = account.username,
                style = if (account.method == RechargeMethod.BANK_TRANSFER) {
                    AppTypography.sectionTitle
                } else {
                    AppTypography.body
                },
                color = RechargeText,
                fontWeight = FontWeight.Bold,
                lineHeight = AppTypography.proportionalLineHeight,
                maxLines = 1
            )
            // A bank transfer account shows three lines (name, formatted card number, bank name)
            // to fill the 91dp minimum. Other methods show two lines (name and account) for 69dp.
            if (account.method == RechargeMethod.BANK_TRANSFER) {
                Text(
                    text = formatRechargeCardNumber(account.cardNumber),
                    style = AppTypography.body,
                    color = RechargeText,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1
                )
                Text(
                    text = account.bankName,
                    style = AppTypography.hint,
                    color = RechargeHint,
                    maxLines = 1
                )
            } else {
                Text(
                    text = account.account,
                    style = AppTypography.hint,
                    color = RechargeHint,
                    maxLines = 1
                )
            }
        }
        RechargeSelectionMark(selected = selected)
    }
}

/**
 * Shows the bank transfer receiving details (card number, payee name, bank name). Each field gives
 * its own text to onCopy.
 */
@Composable
private fun RechargeBankTransferSummary(
    account: RechargeAccount,
    onCopy: (String) -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(AppShapes.card)
            .background(AppColors.surfaceMuted)
            .padding(AppSpacing.medium),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            RechargeMethodIcon(RechargeMethod.BANK_TRANSFER)
            Spacer(modifier = Modifier.width(AppSpacing.medium))
            Text(
                text = "银行卡转账",
                style = AppTypography.body,
                color = RechargeText,
                fontWeight = FontWeight.Bold
            )
        }
        // The card number is shown formatted, but copyValue passes the raw cardNumber, so the
        // copied text has none of the display formatting.
        RechargeBankAccountField(
            label = "银行账号",
            value = formatRechargeCardNumber(account.cardNumber),
            copyValue = account.cardNumber,
            onCopy = onCopy
        )
        // The name and bank name are shown and copied exactly as stored, with no formatting.
        RechargeBankAccountField(
            label = "收款人姓名",
            value = account.username,
            copyValue = account.username,
            onCopy = onCopy
        )
        RechargeBankAccountField(
            label = "开户行",
            value = account.bankName,
            copyValue = account.bankName,
            onCopy = onCopy
        )
    }
}
