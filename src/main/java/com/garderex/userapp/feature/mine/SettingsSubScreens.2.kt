/*
 * Builds the input rows of a change-password form: a captcha row with a send-code action, plus new
 * and repeated entries for the login password and the pay password. Each composable reads one
 * field of the shared SettingsAccountState through the passed State, so it recomposes when that
 * field changes. Each edit goes back to the view model as a SettingsAccountEvent, which keeps all
 * form state in the view model.
 */
package com.garderex.userapp.feature.mine

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography

/**
 * TextHint colours the send-code label while a countdown runs, and ActionGold colours it when
 * idle.
 */
private val TextHint = AppColors.textHint
private val ActionGold = AppColors.textGold

/**
 * Lays out the captcha input and the send-code label in one row. The tap always sends SendCode,
 * because the countdown here changes only the label's text and colour.
 */
@Composable
private fun ChangePasswordCaptchaRow(viewModel: SettingsAccountViewModel, accountState: State<SettingsAccountState>) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        FormInput(
            accountState.value.captcha,
            remember(viewModel) { { value: String -> viewModel.sendEvent(SettingsAccountEvent.CaptchaChanged(value)) } },
            "填写验证码",
            Modifier.weight(1f),
            keyboardType = KeyboardType.Number
        )
        // Modifier.weight(1f) on the input leaves the label its natural width, so this spacer is
        // the only gap between them.
        Spacer(Modifier.width(AppSpacing.small))
        // While the countdown runs, the send-code action shows the remaining seconds in the hint colour.
        Text(
            if (accountState.value.countdown > 0) "${accountState.value.countdown}s" else "获取验证码",
            modifier = Modifier.noRippleClickable { viewModel.sendEvent(SettingsAccountEvent.SendCode) },
            color = if (accountState.value.countdown > 0) TextHint else ActionGold,
            fontWeight = FontWeight.Bold,
            style = AppTypography.body
        )
    }
}

@Composable
private fun ChangePasswordLoginPasswordField(viewModel: SettingsAccountViewModel, accountState: State<SettingsAccountState>) {
    // Passes isPassword = true so the login-password entry is masked.
    FormInput(
        accountState.value.loginPassword,
        remember(viewModel) { { value: String -> viewModel.sendEvent(SettingsAccountEvent.LoginPasswordChanged(value)) } },
        "请输入新密码",
        isPassword = true
    )
}

@Composable
private fun ChangePasswordLoginRepeatField(viewModel: SettingsAccountViewModel, accountState: State<SettingsAccountState>) {
    FormInput(
        accountState.value.loginPasswordRepeat,
        remember(viewModel) { { value: String -> viewModel.sendEvent(SettingsAccountEvent.LoginPasswordRepeatChanged(value)) } },
        "请再次输入新密码",
        isPassword = true
    )
}

@Composable
private fun ChangePasswordPayPasswordField(viewModel: SettingsAccountViewModel, accountState: State<SettingsAccountState>) {
    // Uses KeyboardType.NumberPassword, so the pay password gets a masked numeric keyboard, unlike
    // the login-password fields.
    FormInput(
        accountState.value.payPassword,
        remember(viewModel) { { value: String -> viewModel.sendEvent(SettingsAccountEvent.PayPasswordChanged(value)) } },
        "请输入新支付密码",
        isPassword = true,
        keyboardType = KeyboardType.NumberPassword
    )
}

@Composable
private fun ChangePasswordPayRepeatField(viewModel: SettingsAccountViewModel, accountState: State<SettingsAccountState>) {
    FormInput(
        accountState.value.payPasswordRepeat,
        remember(viewModel) { { value: String -> viewModel.sendEvent(SettingsAccountEvent.PayPasswordRepeatChanged(value)) } },
        "请再次输入新支付密码",
        isPassword = true,
        keyboardType = KeyboardType.NumberPassword
    )
}
