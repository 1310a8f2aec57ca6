/*
 * Renders the change-password page for either the login or the payment password, driven by a
 * SettingsAccountViewModel. Data flows one way: uiState is collected as Compose state and decides
 * which tab's fields appear and what they hold, while every edit, tab switch and submit goes back
 * to the view model as a SettingsAccountEvent. One-off results arrive separately on the view
 * model's effect flow and either raise a short-lived toast or leave the screen through onBack. The
 * toast text lives only in this composable and is cleared by a timed effect keyed on its value.
 */
package com.garderex.userapp.feature.mine

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.garderex.userapp.core.ui.AppSubmitButton
import com.garderex.userapp.core.ui.AppTextField
import com.garderex.userapp.core.ui.AppTopBar
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography
import kotlinx.coroutines.delay

/**
 * Screen-local aliases for theme colors; TextDark is internal, so other files in the module can
 * use it.
 */
private val PageBg = AppColors.background
private val CardBg = Color.White
internal val TextDark = AppColors.textPrimary
private val TextGray = AppColors.textSecondary
private val TextHint = AppColors.textHint
private val Gold = AppColors.actionGold
private val ActionGold = AppColors.textGold
private val Danger = Color(0xFFF52929)
private val DangerBg = Color(0xFFFEEAEA)

@Composable
fun ChangePasswordScreen(
    viewModel: SettingsAccountViewModel,
    onBack: () -> Unit = {},
) {
    // Collection pauses while the lifecycle is below STARTED, and each new state value recomposes
    // the page.
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    // Null means no toast is shown; any non-null text is passed to ToastOverlay until the timed
    // effect below resets it.
    var toast by remember { mutableStateOf<String?>(null) }

    // Keyed on Unit, so it starts once when the screen enters composition, collects effects for as
    // long as it stays, and is cancelled when it leaves.
    LaunchedEffect(Unit) {
        viewModel.effect.collect {
            when (it) {
                // Setting the same text while it is still shown is no state change, so the hide
                // timer keeps running and is not restarted.
                SettingsAccountEffect.ToastSaved -> toast = "修改成功"
                SettingsAccountEffect.BackAfterSubmit -> onBack()
                // This screen takes no action on the deactivation effect; the branch is still
                // listed so the when covers every case.
                SettingsAccountEffect.BackAfterDeactivate -> Unit
            }
        }
    }
    // Hide the toast again after a short delay.
    LaunchedEffect(toast) { if (toast != null) { delay(1800); toast = null } }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(PageBg)
            .statusBarsPadding()
            .testTag("settings_change_password_screen"),
    ) {
        Column(modifier = Modifier.fillMaxSize()) {
            AppTopBar(
                title = "修改密码",
                testTag = "change_password",
                onBack = onBack,
                height = 56.dp,
                contentHeight = 56.dp,
                showDivider = false,
                actions = {},
            )

            // remember(viewModel) keeps the same lambda across recompositions, so PasswordTabs
            // gets a stable callback; it is rebuilt only if the view model instance changes.
            PasswordTabs(
                tab = state.passwordTab,
                onSelect = remember(viewModel) {
                    { tab -> viewModel.sendEvent(SettingsAccountEvent.SelectPasswordTab(tab)) }
                },
            )

            Column(
                modifier = Modifier
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = AppSpacing.pageHorizontal, vertical = AppSpacing.pageVertical),
                verticalArrangement = Arrangement.spacedBy(AppSpacing.small),
            ) {
                FormRow(label = "绑定手机号") {
                    Text(state.maskedPhone, modifier = Modifier.fillMaxWidth(), color = TextDark, textAlign = TextAlign.End, style = AppTypography.body)
                }
                // The selected tab decides which pair of fields is shown. Both branches reuse the
                // tags change_password_new and change_password_confirm, so UI tests find the same
                // tags on either tab.
                if (state.passwordTab == PasswordEditTab.LOGIN) {
                    FormRow(label = "填写验证码") {
                        // The field is read-only, so its text comes only from
                        // state.verificationCode; openVerificationCode is passed as its change
                        // handler.
                        AppTextField(state.verificationCode, viewModel::openVerificationCode, Modifier.testTag("change_password_code"), placeholder = "请填写收到的短信验证码", readOnly = true, singleLine = true, border = null, textColor = AppColors.textPrimary)
                    }
                    FormRow(label = "填写新密码") {
                        // Each keystroke becomes an event and the shown value is read back from
                        // state, so the field shows only what the view model stores.
                        AppTextField(
                            value = state.newLoginPassword,
                            onValueChange = { viewModel.sendEvent(SettingsAccountEvent.SetNewLoginPassword(it)) },
                            modifier = Modifier.testTag("change_password_new"),
                            placeholder = "请填写新密码",
                            visualTransformation = PasswordVisualTransformation(),
                            singleLine = true,
                            border = null,
                            textColor = AppColors.textPrimary,
                        )
                    }
                    FormRow(label = "重复新密码") {
                        AppTextField(
                            value = state.confirmLoginPassword,
                            onValueChange = { viewModel.sendEvent(SettingsAccountEvent.SetConfirmLoginPassword(it)) },
                            modifier = Modifier.testTag("change_password_confirm"),
                            placeholder = "请再次填写新密码",
                            visualTransformation = PasswordVisualTransformation(),
                            singleLine = true,
                            border = null,
                            textColor = AppColors.textPrimary,
                        )
                    }
                } else {
                    FormRow(label = "新支付密码") {
                        AppTextField(
                            value = state.newPayPassword,
                            onValueChange = { viewModel.sendEvent(SettingsAccountEvent.SetNewPayPassword(it)) },
                            modifier = Modifier.testTag("change_password_new"),
                            placeholder = "请填写新密码",
                            visualTransformation = PasswordVisualTransformation(),
                            singleLine = true,
                            border = null,
                            textColor = AppColors.textPrimary,
                        )
                    }
                    FormRow(label = "重复新支付密码") {
                        AppTextField(
                            value = state.confirmPayPassword,
                            onValueChange = { viewModel.sendEvent(SettingsAccountEvent.SetConfirmPayPassword(it)) },
                            modifier = Modifier.testTag("change_password_confirm"),
                            placeholder = "请再次填写新密码",
                            visualTransformation = PasswordVisualTransformation(),
                            singleLine = true,
                            border = null,
                            textColor = AppColors.textPrimary,
                        )
                    }
                }
            }

            // The submit area sits below the form column and has at least 74dp of height.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 74.dp)
                    .padding(start = AppSpacing.small, end = AppSpacing.small, top = AppSpacing.medium, bottom = AppSpacing.large),
            ) {
                // SubmitPassword carries no field values, so what gets submitted comes from the
                // view model's own state. While state.submitting is true, the button shows its
                // loading state. A BackAfterSubmit effect then closes the screen through the
                // collector above.
                AppSubmitButton(
                    text = "确认修改",
                    onClick = remember(viewModel) {
                        { viewModel.sendEvent(SettingsAccountEvent.SubmitPassword) }
                    },
                    modifier = Modifier.testTag("settings_password_submit"),
                    loading = state.submitting,
                )
            }
        }
        // It is placed last in the Box, so it draws above the page content, and it receives null
        // when there is no toast.
        ToastOverlay(toast)
    }
}
