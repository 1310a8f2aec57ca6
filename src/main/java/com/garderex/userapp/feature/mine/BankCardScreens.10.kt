/*
 * Private Compose building blocks for a screen that adds or edits a bank card or payment account:
 * a security notice row, a footer with submit and delete actions, and a bottom sheet for choosing
 * a bank. None of them hold state. The caller passes the account type, the loading and editing
 * flags, the bank list and callbacks, and reacts to clicks itself.
 */
package com.garderex.userapp.feature.mine

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.garderex.userapp.core.ui.AppSubmitAction
import com.garderex.userapp.core.ui.AppSubmitActions
import com.garderex.userapp.core.ui.AppSubmitLayout
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography
import com.garderex.userapp.feature.order.OrderBottomSheet
import org.jetbrains.compose.resources.painterResource
import userapp.shared.generated.resources.Res
import userapp.shared.generated.resources.figma_login_lock_vector

/**
 * The footer paints this same background so the action area blends into the page.
 */
private val CardPageBg = AppColors.background
private val CardTextGray = AppColors.textHint

/**
 * Only the exact value "bank" selects the bank-card wording. Any other account type, including an
 * empty string, gets the payment-account wording.
 */
@Composable
private fun BankCardSecurityTip(accountType: String) {
    Row(Modifier.fillMaxWidth().heightIn(min = 26.dp).testTag("settings_card_security_tip").padding(start = AppSpacing.small, top = AppSpacing.medium, end = AppSpacing.small), verticalAlignment = Alignment.CenterVertically) {
        // The lock icon has no content description because the text beside it carries the meaning.
        Image(painter = painterResource(Res.drawable.figma_login_lock_vector), contentDescription = null, modifier = Modifier.size(12.dp))
        Spacer(Modifier.width(AppSpacing.compact))
        Text(if (accountType == "bank") "信息已加密，仅用于银行卡身份校验" else "信息已加密，仅用于支付账户身份校验", color = CardTextGray, style = AppTypography.hint)
    }
}

/**
 * When editing is true, the primary button reads 保存 and a 删除 button is added. When it is false,
 * only 确认添加 is shown. Delete shares the enabled flag, but no loading flag is passed to it.
 */
@Composable
private fun BankCardAddFooter(
    enabled: Boolean,
    loading: Boolean,
    editing: Boolean,
    onDelete: () -> Unit,
    onSubmit: () -> Unit
) {
    Box(Modifier.fillMaxWidth().background(CardPageBg).padding(start = AppSpacing.large, top = 0.dp, end = AppSpacing.large, bottom = AppSpacing.section), contentAlignment = Alignment.TopStart) {
        AppSubmitActions(
            primary = AppSubmitAction(if (editing) "保存" else "确认添加", onSubmit, enabled, loading, Modifier.testTag("settings_card_submit")),
            secondary = if (editing) AppSubmitAction("删除", onDelete, enabled, modifier = Modifier.testTag("settings_card_delete_editor")) else null,
            layout = AppSubmitLayout.PrimaryEmphasis
        )
    }
}

@Composable
private fun BankCardBankPickerSheet(
    title: String = "选择开户银行",
    banks: List<String>,
    loading: Boolean,
    onRetry: () -> Unit,
    onDismiss: () -> Unit,
    onSelect: (String) -> Unit
) {
    OrderBottomSheet(onDismiss) {
        Text(title, style = AppTypography.hint)
        // Loading is checked first, so the spinner replaces even a list that is already loaded.
        // The retry text appears only when loading is false and the list is empty. Tapping a bank
        // row calls only onSelect with that name.
        when {
            loading -> CircularProgressIndicator(Modifier.size(24.dp))
            // Nothing loaded: let the user request the bank list again
            banks.isEmpty() -> Text("重新加载", modifier = Modifier.clickable(onClick = onRetry), color = CardTextGray, style = AppTypography.hint)
            else -> banks.forEach { bank ->
                Text(bank, modifier = Modifier.fillMaxWidth().clickable { onSelect(bank) }.padding(vertical = AppSpacing.small))
            }
        }
    }
}
