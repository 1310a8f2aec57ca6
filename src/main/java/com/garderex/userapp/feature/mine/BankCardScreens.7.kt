/*
 * Renders the form for adding a payout account, switching its fields between a bank card and an
 * Alipay account according to state.accountType. The form card reads every value from a
 * BankCardState and reports each edit through a callback, so the caller owns the state and
 * recomposes the form with the new value. The type selector at the top is the one control here
 * that is disabled while a submit or other operation runs.
 */
package com.garderex.userapp.feature.mine

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.KeyboardType
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppShapes
import com.garderex.userapp.core.ui.theme.AppSpacing

/**
 * Stateless form: holder name, account number and the default flag appear for both account types,
 * and only the bank type adds bank, region and branch rows.
 */
@Composable
private fun BankCardAddFormCard(
    state: BankCardState,
    onAccountTypeChange: (String) -> Unit,
    onHolderNameChange: (String) -> Unit,
    onAccountNumberChange: (String) -> Unit,
    onRegionPicker: (String) -> Unit,
    onBranchChanged: (String) -> Unit,
    onOpenBankPicker: () -> Unit,
    onDefaultChange: (Boolean) -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .testTag("settings_card_add_form")
            .clip(AppShapes.card)
            .background(AppColors.surface)
            .padding(horizontal = AppSpacing.large),
    ) {
        // Type switching is blocked while submitting or while another operation is in progress, so
        // the set of fields shown stays fixed during a pending request.
        BankCardAccountTypeRow(state.accountType, !state.submitting && !state.operationInProgress, onAccountTypeChange)
        // Only the exact value "bank" gets the cardholder wording; any other type, including
        // "alipay", gets the generic name labels.
        BankCardAddInputRow(
            if (state.accountType == "bank") "持卡人姓名" else "姓名",
            state.holderName,
            if (state.accountType == "bank") "请输入持卡人姓名" else "请输入姓名",
            "settings_card_holder_input",
            onValueChange = onHolderNameChange,
        )
        // Any accountType other than "bank" falls to the Alipay branch; both branches edit the
        // same state.accountNumber under the same test tag.
        if (state.accountType == "bank") {
            BankCardAddInputRow("银行卡号", state.accountNumber, "请输入银行卡号", "settings_card_number_input", KeyboardType.Number, onAccountNumberChange)
            BankCardBankRow(state.bankName, onOpenBankPicker)
            // Province and city share one region picker callback, which receives the title of the
            // level to open.
            BankCardBankRow(state.bankProvince, { onRegionPicker("开户省份") }, "开户省份")
            // Without a province the city row opens the province picker first.
            BankCardBankRow(state.bankCity, { onRegionPicker(if (state.bankProvince.isBlank()) "开户省份" else "开户城市") }, "开户城市")
            BankCardAddInputRow("支行/网点名称", state.bankBranch, "请输入网点名称", "CARD_BANK_BRANCH", onValueChange = onBranchChanged)
        } else {
            // An email keyboard matches the phone-or-email hint, while the value still goes
            // through onAccountNumberChange.
            BankCardAddInputRow("支付宝账号", state.accountNumber, "请输入手机号或邮箱", "settings_card_number_input", KeyboardType.Email, onAccountNumberChange)
        }
        BankCardDefaultRow(state.isDefault, onDefaultChange)
    }
}

/**
 * Offers two fixed options and reports the choice as "alipay" or "bank"; an unrecognised
 * selectedType leaves both options unselected.
 */
@Composable
private fun BankCardAccountTypeRow(selectedType: String, enabled: Boolean, onSelect: (String) -> Unit) {
    BankCardAddRow("卡片类型", true) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            AccountTypeOption("支付宝", selectedType == "alipay", enabled, { onSelect("alipay") })
            Spacer(Modifier.width(AppSpacing.small))
            AccountTypeOption("银行卡", selectedType == "bank", enabled, { onSelect("bank") })
        }
    }
}
