/*
 * Private building blocks for a withdrawal form: a two-column fee line, a bottom bar with an
 * agreement checkbox and a submit button, and an account chooser in a bottom sheet. None of them
 * keeps state. Agreement, enabled, submitting and the selected account all come from the caller,
 * and every user action goes back out through a callback.
 */
package com.garderex.userapp.feature.wallet

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import com.garderex.userapp.core.ui.AppAgreementRow
import com.garderex.userapp.core.ui.AppAgreementText
import com.garderex.userapp.core.ui.AppSubmitButton
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography
import com.garderex.userapp.domain.model.UserAccount
import com.garderex.userapp.feature.order.OrderBottomSheet

/**
 * The hint color is the default for both columns of a fee row. The red value is used only when the
 * right-hand value is highlighted.
 */
private val WithdrawHint = AppColors.textHint
private val WithdrawRed = Color(0xFFFD5F3C)

/**
 * Both texts have weight 1f, so each gets half of the width left after the spacer. The right text
 * is end-aligned so its value sits on the trailing edge. highlightRight changes both color and
 * boldness together.
 */
@Composable
private fun FeeRow(
    left: String,
    right: String,
    highlightRight: Boolean = false
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = left,
            modifier = Modifier.weight(1f),
            color = WithdrawHint,
            style = AppTypography.hint
        )
        Spacer(Modifier.width(AppSpacing.small))
        Text(
            text = right,
            modifier = Modifier.weight(1f),
            color = if (highlightRight) WithdrawRed else WithdrawHint,
            style = AppTypography.hint,
            fontWeight = if (highlightRight) FontWeight.Bold else FontWeight.Normal,
            textAlign = TextAlign.End
        )
    }
}

@Composable
private fun SubmitBar(
    agreed: Boolean,
    enabled: Boolean,
    isSubmitting: Boolean,
    onToggleAgreement: () -> Unit,
    onOpenAgreement: () -> Unit,
    onSubmit: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The background comes before the inset paddings, so the surface color also fills behind the
    // navigation bar and keyboard. Only the content is then pushed above those insets.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(AppColors.surface)
            .navigationBarsPadding()
            .imePadding()
            .padding(horizontal = AppSpacing.large, vertical = AppSpacing.small),
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.Top
    ) {
        // Only the second text piece has an onClick, so tapping the agreement title calls
        // onOpenAgreement. The checkbox toggles through onToggleAgreement.
        AppAgreementRow(
            checked = agreed,
            onCheckedChange = onToggleAgreement,
            texts = listOf(
                AppAgreementText(text = "阅读并同意"),
                AppAgreementText(text = "《提现协议》", onClick = onOpenAgreement)
            ),
            modifier = Modifier.testTag("withdraw_agreement_checkbox")
        )
        Spacer(Modifier.height(AppSpacing.medium))

        // 主按钮
        AppSubmitButton(
            text = "提交申请",
            onClick = onSubmit,
            enabled = enabled,
            isSubmitting = isSubmitting
        ) { onSubmit() }
    }
}

@Composable
private fun AccountPicker(
    accounts: List<UserAccount>,
    selected: UserAccount,
    onSelect: (UserAccount) -> Unit,
    onAdd: () -> Unit,
    onDismiss: () -> Unit
) {
    // Dismissing the sheet calls onDismiss. The sheet never closes itself or changes the
    // selection.
    OrderBottomSheet(
        onDismissRequest = onDismiss
    ) {
        // Arguments are passed by position in the order accounts, onAdd, onSelect, selected, which
        // differs from this function's parameter order.
        AccountPickerSheetContent(accounts, onAdd, onSelect, selected)
    }
}
