/*
 * The login page: tabs for phone-code and account-password login, the register and
 * forgot-password scenes, WeChat quick login with its phone-binding form, and the agreement
 * check. Every edit and tap becomes a LoginEvent; the effects come back through
 * LoginEffectCollector. A submit or a third-party login while the agreement is unchecked first asks
 * for consent, then carries on with the pending action.
 */
package com.garderex.userapp.feature.auth

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.garderex.userapp.core.ui.AppAgreementRow
import com.garderex.userapp.core.ui.AppAgreementText
import com.garderex.userapp.core.ui.AppAlertDialog
import com.garderex.userapp.core.ui.AppConfirmDialog
import com.garderex.userapp.core.ui.AppPrimaryButton
import com.garderex.userapp.core.ui.AppTextField
import com.garderex.userapp.core.ui.AppTip
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography
import kotlinx.coroutines.delay

/**
 * These module-wide aliases are used for the tab labels, link texts and bind dialog title.
 */
internal val TextDark = AppColors.textPrimary
internal val TextGray = AppColors.textSecondary

/** Submits the form, or asks for the agreement first and submits once it is given. */
internal fun requestSubmit(
    viewModel: LoginViewModel,
    state: State<LoginState>,
    pendingAgreementAction: MutableState<AgreementAction?>,
) {
    // Password reset needs no agreement (the view model skips the check there too).
    if (state.value.page != AuthPage.ForgotPassword && !state.value.agreed) {
        // Setting this makes LoginScreen show the consent dialog, whose confirm sends Submit
        // itself.
        pendingAgreementAction.value = AgreementAction.Submit
        // Nothing is sent until consent is given.
        return
    }
    // Submit carries no form data; the form values are whatever the view model already holds from
    // the change events.
    viewModel.sendEvent(LoginEvent.Submit)
}

/**
 * Starts a third-party login on [channel]; [channelUid] identifies the account the platform
 * offered. Without the agreement the channel waits in [pendingThirdParty] for consent. Only WeChat
 * has a login flow, and only while its quick login is offered.
 */
internal fun requestThirdPartyLogin(
    state: State<LoginState>,
    showWechatQuickLogin: Boolean,
    viewModel: LoginViewModel,
    pendingThirdParty: MutableState<Pair<String, String>?>,
    pendingAgreementAction: MutableState<AgreementAction?>,
    channel: String,
    channelUid: String,
    agreed: Boolean = state.value.agreed,
) {
    // agreed is normally read from the state. The dialog's confirm passes true because the
    // AgreedChanged it just sent may not be visible in the state yet.
    if (!agreed) {
        // The pair is kept so the dialog's confirm can replay the same channel and uid.
        pendingThirdParty.value = channel to channelUid
        // Any channel other than alipay maps to the WeChat action. The confirm handles both
        // actions alike by replaying pendingThirdParty.
        pendingAgreementAction.value = if (channel == CHANNEL_ALIPAY) AgreementAction.Alipay else AgreementAction.WeChat
        return
    }
    // Clearing the pair here means a later confirm or dismiss cannot replay this request.
    pendingThirdParty.value = null
    // This is the only branch that sends an event. Alipay, or WeChat while quick login is hidden,
    // returns with nothing sent.
    if (channel == CHANNEL_WECHAT && showWechatQuickLogin) viewModel.sendEvent(LoginEvent.WeChatQuickLogin)
}

/**
 * These channel keys are compared with the channel argument in requestThirdPartyLogin.
 */
private const val CHANNEL_WECHAT = "wechat"
private const val CHANNEL_ALIPAY = "alipay"

/**
 * The default onOpenUserAgreement opens the same page as the privacy link. showWechatQuickLogin
 * both shows the WeChat button and gates its login event.
 */
@Composable
fun LoginScreen(
    viewModel: LoginViewModel,
    onBack: () -> Unit,
    onLoginSuccess: () -> Unit,
    onOpenPrivacy: () -> Unit,
    onOpenUserAgreement: () -> Unit = onOpenPrivacy,
    showWechatQuickLogin: Boolean = true,
) {
    // The State object is kept, not only its delegate, so requestSubmit and requestThirdPartyLogin
    // read state.value when a click happens rather than the value captured at composition.
    val state = viewModel.uiState.collectAsState()
    // The layout below reads the delegate, so each state change recomposes the form.
    val ui by state
    // The toast is set by the effect collector and cleared by the timer below.
    val toast = remember { mutableStateOf<String?>(null) }
    // Non-null means the consent dialog is showing for this action.
    val pendingAgreementAction = remember { mutableStateOf<AgreementAction?>(null) }
    // Holds the channel and uid of a third-party login waiting on consent.
    val pendingThirdParty = remember { mutableStateOf<Pair<String, String>?>(null) }

    // Keyed on the view model: the collector gets onLoginSuccess, onOpenPrivacy and the toast
    // holder.
    LaunchedEffect(viewModel) {
        viewModel.effect.collect(LoginEffectCollector(onLoginSuccess, onOpenPrivacy, toast))
    }
    // Uses the same 1800 ms auto-hide as the other screens; re-posting an identical message does
    // not restart it.
    LaunchedEffect(toast.value) {
        if (toast.value != null) {
            delay(1800)
            toast.value = null
        }
    }
    // CodeLogin and PasswordLogin share the title "登录".
    val title = when (ui.page) {
        AuthPage.Register -> "注册账号"
        AuthPage.ForgotPassword -> "忘记密码"
        else -> "登录"
    }
    // This handler serves the round WeChat button further down.
    val onWechat = {
        requestThirdPartyLogin(state, showWechatQuickLogin, viewModel, pendingThirdParty, pendingAgreementAction, CHANNEL_WECHAT, "")
    }

    // The root Box applies status-bar padding and hosts the toast overlay above the scrolling
    // form.
    Box(Modifier.fillMaxSize().background(AppColors.surface).statusBarsPadding().testTag("login_screen")) {
        // The form scrolls as a whole, with section-wide side padding.
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = AppSpacing.section)) {
            // This is a 44 dp top bar holding only the back target.
            Box(Modifier.fillMaxWidth().height(44.dp), contentAlignment = Alignment.CenterStart) {
                // The click reads ui.page at tap time, so the same button either changes scene or
                // leaves the screen.
                Box(
                    Modifier.size(44.dp).clickable {
                        // Register and forgot-password go back to the login scene first.
                        if (ui.page == AuthPage.Register || ui.page == AuthPage.ForgotPassword) {
                            // Back from these scenes lands on CodeLogin, while the "返回登录" link
                            // below lands on PasswordLogin.
                            viewModel.sendEvent(LoginEvent.PageChanged(AuthPage.CodeLogin))
                        } else {
                            // onBack runs only from the two login scenes.
                            onBack()
                        }
                    }.testTag("login_back"),
                    contentAlignment = Alignment.Center,
                    content = LoginScreenLambdas.backIcon,
                )
            }
            // The animation is keyed on the title text, so switching between the two login scenes,
            // which share "登录", does not animate.
            AnimatedContent(targetState = title, label = "login_title", content = LoginScreenLambdas.animatedTitleContent)
            Spacer(Modifier.height(AppSpacing.section))

            // The tabs appear only on the two login scenes.
            if (ui.page == AuthPage.CodeLogin || ui.page == AuthPage.PasswordLogin) {
                Row(horizontalArrangement = Arrangement.spacedBy(AppSpacing.section)) {
                    // The tab highlight follows ui.tab, while the fields below branch on ui.page.
                    LoginTabLabel("验证码登录", ui.tab == LoginTab.Mobile, "login_tab_mobile") {
                        viewModel.sendEvent(LoginEvent.TabChanged(LoginTab.Mobile))
                    }
                    LoginTabLabel("密码登录", ui.tab == LoginTab.Account, "login_tab_account") {
                        viewModel.sendEvent(LoginEvent.TabChanged(LoginTab.Account))
                    }
                }
                Spacer(Modifier.height(AppSpacing.large))
            }

            // The account field shows on every page; only PasswordLogin's placeholder also accepts
            // an account name.
            LoginField(ui.account, { viewModel.sendEvent(LoginEvent.AccountChanged(it)) }, if (ui.page == AuthPage.PasswordLogin) "请输入手机号/账号" else "请输入手机号", "login_account")
            // The fields per page are: CodeLogin shows account, code and invite; PasswordLogin
            // shows account and password; Register shows account, code, password, confirm and
            // invite; ForgotPassword shows account, code, password and confirm.
            if (ui.page != AuthPage.PasswordLogin) {
                // The send action is tied to codeCountdown, so it stays locked while a countdown
                // runs.
                CodeRow(ui.captcha, ui.codeCountdown, { viewModel.sendEvent(LoginEvent.CaptchaChanged(it)) }, "login_captcha", "login_send_code") {
                    viewModel.sendEvent(LoginEvent.SendCode)
                }
            }
            // The placeholder states the 6–18 character rule only on Register and ForgotPassword.
            if (ui.page != AuthPage.CodeLogin) {
                LoginField(ui.password, { viewModel.sendEvent(LoginEvent.PasswordChanged(it)) }, if (ui.page == AuthPage.PasswordLogin) "请输入密码" else "请设置6-18位数字和字母密码", "login_password", secret = true)
            }
            // A confirmation field is shown only where a new password is set.
            if (ui.page == AuthPage.Register || ui.page == AuthPage.ForgotPassword) {
                LoginField(ui.confirmPassword, { viewModel.sendEvent(LoginEvent.ConfirmPasswordChanged(it)) }, "请再次输入密码", "login_confirm_password", secret = true)
            }
            // The optional invite code is shown only on CodeLogin and Register.
            if (ui.page == AuthPage.CodeLogin || ui.page == AuthPage.Register) {
                LoginField(ui.inviteCode, { viewModel.sendEvent(LoginEvent.InviteCodeChanged(it)) }, "邀请码（选填）", "login_invite_code")
            }
            // The inline error comes from the state and stays until the state drops it, unlike the
            // timed toast.
            ui.errorMessage?.let {
                Text(it, color = AppColors.error, style = AppTypography.hint, modifier = Modifier.padding(top = AppSpacing.small).testTag("login_error"))
            }
            Spacer(Modifier.height(AppSpacing.section))
            // The loading label overrides the page label, and the button is disabled while
            // loading, so a second tap cannot resubmit.
            AppPrimaryButton(
                text = when {
                    ui.isLoading -> "请稍候…"
                    ui.page == AuthPage.Register -> "注册"
                    ui.page == AuthPage.ForgotPassword -> "重置密码"
                    else -> "登录"
                },
                onClick = { requestSubmit(viewModel, state, pendingAgreementAction) },
                modifier = Modifier.fillMaxWidth(),
                enabled = !ui.isLoading,
                testTag = "login_submit",
            )
            // The link row sits between the submit button and the agreement.
            Row(Modifier.fillMaxWidth().padding(vertical = AppSpacing.medium), horizontalArrangement = Arrangement.SpaceBetween) {
                when (ui.page) {
                    // The login scenes link to Register and ForgotPassword.
                    AuthPage.CodeLogin, AuthPage.PasswordLogin -> {
                        LinkText("注册账号", "login_to_register") { viewModel.sendEvent(LoginEvent.PageChanged(AuthPage.Register)) }
                        LinkText("忘记密码", "login_to_forgot") { viewModel.sendEvent(LoginEvent.PageChanged(AuthPage.ForgotPassword)) }
                    }
                    else -> LinkText("返回登录", "login_to_login") { viewModel.sendEvent(LoginEvent.PageChanged(AuthPage.PasswordLogin)) }
                }
            }
            // Hidden on ForgotPassword, matching requestSubmit's skip of the consent check there.
            if (ui.page != AuthPage.ForgotPassword) {
                // The toggle sends the negation of the current flag. The user agreement opens its
                // callback directly, while privacy goes to the view model as an event and returns
                // as an effect to the collector holding onOpenPrivacy.
                AppAgreementRow(
                    checked = ui.agreed,
                    onToggle = { viewModel.sendEvent(LoginEvent.AgreedChanged(!ui.agreed)) },
                    parts = listOf(
                        AppAgreementText("我已阅读并同意"),
                        AppAgreementText("《用户协议》", onClick = onOpenUserAgreement),
                        AppAgreementText("和"),
                        AppAgreementText("《隐私政策》", onClick = { viewModel.sendEvent(LoginEvent.OpenPrivacy) }),
                    ),
                    checkboxModifier = Modifier.testTag("login_agreement"),
                )
            }
            // The WeChat entry needs both the flag and a login scene.
            if (showWechatQuickLogin && (ui.page == AuthPage.CodeLogin || ui.page == AuthPage.PasswordLogin)) {
                Spacer(Modifier.height(AppSpacing.spacious))
                Text("其他登录方式", color = AppColors.textHint, style = AppTypography.hint, modifier = Modifier.align(Alignment.CenterHorizontally))
                Spacer(Modifier.height(AppSpacing.medium))
                // This round 52 dp button runs onWechat, which may first ask for consent.
                Box(
                    Modifier.align(Alignment.CenterHorizontally).size(52.dp)
                        .background(Color(0xFF07C160), androidx.compose.foundation.shape.CircleShape)
                        .clickable(onClick = onWechat).testTag("login_wechat"),
                    contentAlignment = Alignment.Center,
                ) { Text("微信", color = Color.White, style = AppTypography.hint) }
            }
            // The bottom gap keeps the last control clear of the screen edge when scrolled.
            Spacer(Modifier.height(AppSpacing.spacious))
        }
        // Declared after the Column, the toast draws over the form.
        toast.value?.let { AppTip(it, Modifier.align(Alignment.Center)) }
    }

    // Consent for the action that waits on the agreement; agreeing ticks the box and carries on.
    pendingAgreementAction.value?.let { action ->
        AppConfirmDialog(
            title = "用户协议与隐私政策",
            message = "请阅读并同意《用户协议》和《隐私政策》后继续",
            confirmText = "同意并继续",
            onConfirm = {
                pendingAgreementAction.value = null
                viewModel.sendEvent(LoginEvent.AgreedChanged(true))
                when (action) {
                    // The agreement is given now; the screen's state shows it only after recomposition.
                    AgreementAction.Submit -> viewModel.sendEvent(LoginEvent.Submit)
                    // If the pair was already cleared, nothing happens; otherwise it is replayed
                    // with agreed = true, which also clears the pair.
                    AgreementAction.WeChat, AgreementAction.Alipay -> pendingThirdParty.value?.let { (channel, uid) ->
                        requestThirdPartyLogin(state, showWechatQuickLogin, viewModel, pendingThirdParty, pendingAgreementAction, channel, uid, agreed = true)
                    }
                }
            },
            onDismissRequest = {
                pendingAgreementAction.value = null
                pendingThirdParty.value = null
            },
            dismissText = "不同意",
        )
    }

    // WeChat signed in a user without a phone: bind one with a code.
    if (ui.wechatBindKey != null) {
        // The dialog is visible while wechatBindKey is non-null. Both dismiss paths only send
        // DismissWechatBind, so it closes once the state clears the key.
        AppAlertDialog(
            onDismissRequest = { viewModel.sendEvent(LoginEvent.DismissWechatBind) },
            title = { Text("绑定手机号", style = AppTypography.sectionTitle, color = TextDark) },
            text = {
                Column {
                    // The bind phone is kept apart from the main account field.
                    LoginField(ui.wechatBindPhone, { viewModel.sendEvent(LoginEvent.WeChatBindPhoneChanged(it)) }, "请输入手机号", "wechat_bind_phone")
                    // This row shares codeCountdown with the main form, so a countdown started
                    // from either blocks sending on both.
                    CodeRow(ui.wechatBindCaptcha, ui.codeCountdown, { viewModel.sendEvent(LoginEvent.WeChatBindCaptchaChanged(it)) }, "wechat_bind_captcha", "wechat_bind_send_code") {
                        viewModel.sendEvent(LoginEvent.SendWechatBindCode)
                    }
                }
            },
            confirmButton = {
                TextButton(onClick = { viewModel.sendEvent(LoginEvent.SubmitWechatBind) }, enabled = !ui.isLoading) { Text("绑定并登录") }
            },
            dismissButton = {
                TextButton(onClick = { viewModel.sendEvent(LoginEvent.DismissWechatBind) }, content = LoginScreenLambdas.cancelButtonLabel)
            },
        )
    }
}

/**
 * A selected tab is dark and bold; the others are grey and normal weight.
 */
@Composable
private fun LoginTabLabel(text: String, selected: Boolean, tag: String, onClick: () -> Unit) {
    Text(
        text,
        color = if (selected) TextDark else TextGray,
        fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
        style = AppTypography.sectionTitle,
        modifier = Modifier.clickable(onClick = onClick).testTag(tag),
    )
}

/**
 * Each field is single-line and padded on top. secret only masks the display and does not change
 * the value passed on.
 */
@Composable
private fun LoginField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    tag: String,
    secret: Boolean = false,
) {
    AppTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth().padding(top = AppSpacing.medium).testTag(tag),
        placeholder = placeholder,
        singleLine = true,
        visualTransformation = if (secret) PasswordVisualTransformation() else androidx.compose.ui.text.input.VisualTransformation.None,
    )
}

/**
 * The field takes the remaining width through weight, and the send text sits at its end.
 */
@Composable
private fun CodeRow(
    value: String,
    countdown: Int,
    onValueChange: (String) -> Unit,
    tag: String,
    sendTag: String,
    onSend: () -> Unit,
) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.weight(1f)) { LoginField(value, onValueChange, "请输入验证码", tag) }
        // A countdown of 45 shows "45s后重发" in grey and cannot be tapped. At 0 it shows "获取验证码" and
        // can be tapped. A negative value also shows "获取验证码" but stays disabled, since enabled
        // needs exactly 0.
        Text(
            if (countdown > 0) "${countdown}s后重发" else "获取验证码",
            color = if (countdown > 0) AppColors.textHint else AppColors.textGold,
            style = AppTypography.body,
            modifier = Modifier.padding(start = AppSpacing.medium, top = AppSpacing.medium)
                .clickable(enabled = countdown == 0, onClick = onSend).testTag(sendTag),
        )
    }
}

/**
 * LinkText is a grey, tappable text used for the scene-switching links.
 */
@Composable
private fun LinkText(text: String, tag: String, onClick: () -> Unit) {
    Text(text, color = TextGray, style = AppTypography.body, modifier = Modifier.clickable(onClick = onClick).testTag(tag))
}
