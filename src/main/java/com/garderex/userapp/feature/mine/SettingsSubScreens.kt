/*
 * Renders the change-password page for either the login or the payment password, driven by a
 * SettingsAccountViewModel. Data flows one way: uiState is collected as Compose state and decides
 * which tab's fields appear and what they hold, while every edit, tab switch and submit goes back
 * to the view model as a SettingsAccountEvent. One-off results arrive separately on the view
 * model's effect flow and either raise a short-lived toast or leave the screen through onBack. The
 * toast text lives only in this composable and is cleared by a timed effect keyed on its value.
 */
package com.garderex.userapp.feature.mine

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.garderex.userapp.core.ui.AppDialog
import com.garderex.userapp.core.ui.AppSubmitButton
import com.garderex.userapp.core.ui.AppTextField
import com.garderex.userapp.core.ui.AppTip
import com.garderex.userapp.core.ui.AppTopBar
import com.garderex.userapp.core.ui.CommonStatusContent
import com.garderex.userapp.core.ui.CommonStatusType
import com.garderex.userapp.core.ui.inferCommonStatusType
import com.garderex.userapp.core.ui.theme.AppBorders
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppShapes
import com.garderex.userapp.core.ui.theme.AppSizes
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography
import com.garderex.userapp.core.util.HtmlContent
import com.garderex.userapp.core.util.toSafeUserMessage
import com.garderex.userapp.domain.model.CustomerServiceTeam
import com.garderex.userapp.feature.profile.ProfileNavBar
import com.garderex.userapp.feature.web.PlatformEmbeddedWebView
import kotlinx.coroutines.delay
import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.painterResource
import userapp.shared.generated.resources.Res
import userapp.shared.generated.resources.customer_recycle
import userapp.shared.generated.resources.customer_team
import userapp.shared.generated.resources.customer_tech
import userapp.shared.generated.resources.figma_customer_hero
import userapp.shared.generated.resources.pay_pop_eye_hide
import userapp.shared.generated.resources.pay_pop_eye_show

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
    val accountState = viewModel.uiState.collectAsStateWithLifecycle()
    val state by accountState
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
                is SettingsAccountEffect.ShowToast -> toast = it.message.toSafeUserMessage()
                SettingsAccountEffect.PasswordUpdated -> onBack()
                // This screen takes no action on the chat and deactivation effects; the branches
                // are still listed so the when covers every case.
                is SettingsAccountEffect.OpenCustomerChat, SettingsAccountEffect.AccountCancelled -> Unit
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
                pagePath = "change_password",
                onBack = onBack,
                contentHeight = 56.dp,
                includeStatusBarPadding = false,
            )

            // remember(viewModel) keeps the same lambda across recompositions, so PasswordTabs
            // gets a stable callback; it is rebuilt only if the view model instance changes.
            PasswordTabs(
                selected = state.passwordTab,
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
                // The selected tab decides which fields are shown; each reads its value from the
                // view model's state and sends its edits back as events.
                if (state.passwordTab == PasswordEditTab.LOGIN) {
                    FormRow(label = "填写验证码") { ChangePasswordCaptchaRow(viewModel, accountState) }
                    FormRow(label = "填写新密码") { ChangePasswordLoginPasswordField(viewModel, accountState) }
                    FormRow(label = "重复新密码") { ChangePasswordLoginRepeatField(viewModel, accountState) }
                } else {
                    FormRow(label = "新支付密码") { ChangePasswordPayPasswordField(viewModel, accountState) }
                    FormRow(label = "重复新支付密码") { ChangePasswordPayRepeatField(viewModel, accountState) }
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

/*
 * Builds the input rows of a change-password form: a captcha row with a send-code action, plus new
 * and repeated entries for the login password and the pay password. Each composable reads one
 * field of the shared SettingsAccountState through the passed State, so it recomposes when that
 * field changes. Each edit goes back to the view model as a SettingsAccountEvent, which keeps all
 * form state in the view model.
 */

/**
 * TextHint colours the send-code label while a countdown runs, and ActionGold colours it when
 * idle.
 */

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
        password = true
    )
}

@Composable
private fun ChangePasswordLoginRepeatField(viewModel: SettingsAccountViewModel, accountState: State<SettingsAccountState>) {
    FormInput(
        accountState.value.loginPasswordRepeat,
        remember(viewModel) { { value: String -> viewModel.sendEvent(SettingsAccountEvent.LoginPasswordRepeatChanged(value)) } },
        "请再次输入新密码",
        password = true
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
        password = true,
        keyboardType = KeyboardType.NumberPassword
    )
}

@Composable
private fun ChangePasswordPayRepeatField(viewModel: SettingsAccountViewModel, accountState: State<SettingsAccountState>) {
    FormInput(
        accountState.value.payPasswordRepeat,
        remember(viewModel) { { value: String -> viewModel.sendEvent(SettingsAccountEvent.PayPasswordRepeatChanged(value)) } },
        "请再次输入新支付密码",
        password = true,
        keyboardType = KeyboardType.NumberPassword
    )
}

/*
 * Builds a customer service team screen: a navigation bar, a 180 dp hero banner with white text
 * over a darkening gradient, then a pull-to-refresh area that fills the remaining height, with a
 * toast overlay drawn on top. On first composition it asks the view model to load the teams, then
 * collects the view model's one-off effects. Toast effects become local state, and team effects
 * are passed to onTeamClick. The refresh indicator follows uiState.refreshingCustomerTeams, and a
 * pull gesture sends RefreshCustomerTeams back to the same view model.
 */

/**
 * This color is applied after statusBarsPadding, so the status bar area keeps the surface color
 * and only the area below it gets this one.
 */

@Composable
fun CustomerServiceScreen(
    viewModel: SettingsAccountViewModel,
    onBack: () -> Unit = {},
    onTeamClick: (CustomerServiceTeam) -> Unit = {},
) {
    val uiStateHolder = viewModel.uiState.collectAsStateWithLifecycle()
    val uiState by uiStateHolder
    // Null means no toast is shown; otherwise it holds the message to display.
    var toast by remember { mutableStateOf<String?>(null) }
    // Keyed on Unit, so the load is sent once each time the screen enters composition. The load is
    // sent before collecting because collect suspends for as long as the effect is active, so any
    // code placed after it in this block would never run.
    LaunchedEffect(Unit) {
        viewModel.sendEvent(SettingsAccountEvent.LoadCustomerTeams)
        // Effect types other than these two are ignored on this screen.
        viewModel.effect.collect { effect ->
            when (effect) {
                is SettingsAccountEffect.ShowToast -> toast = effect.message
                is SettingsAccountEffect.OpenCustomerChat -> onTeamClick(effect.team)
                else -> Unit
            }
        }
    }
    // Hide the toast again after a short delay
    LaunchedEffect(toast) {
        // This effect restarts whenever toast changes, so a new message cancels the pending delay
        // and starts a fresh 1800 ms countdown. Setting the value back to null restarts the effect
        // too, but this check makes that run do nothing.
        if (toast != null) {
            delay(1800)
            toast = null
        }
    }

    // A Box is used so the toast can stack over the column instead of taking up layout space.
    Box(
            modifier = Modifier
                .fillMaxSize()
                .background(AppColors.surface)
                .statusBarsPadding()
                .background(PageBg)
                .testTag("settings_customer_service_screen"),
            contentAlignment = Alignment.TopStart,
        ) {
            Column(modifier = Modifier.fillMaxSize()) {
                ProfileNavBar(
                    title = "客服列表",
                    testTag = "customer_service",
                    onBack = onBack,
                )
                // hero banner
                Box(
                    modifier = Modifier.fillMaxWidth().height(180.dp),
                ) {
                    Image(
                        painter = painterResource(Res.drawable.figma_customer_hero),
                        contentDescription = null,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop,
                    )
                    // The gradient is darkest at the left edge, much lighter at 70% of the width
                    // and transparent at the right. This keeps the white text at the left legible
                    // over the image.
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .background(
                                Brush.horizontalGradient(
                                    0.0f to Color(0x8C000000),
                                    0.7f to Color(0x1A000000),
                                    1.0f to Color.Transparent,
                                )
                            ),
                    )
                    Column(
                        modifier = Modifier.padding(horizontal = AppSpacing.large, vertical = AppSpacing.large),
                    ) {
                        Text(
                            "专业客服团队 为您保驾护航",
                            style = AppTypography.keyData,
                            fontWeight = FontWeight.Bold,
                            color = Color.White,
                        )
                        Spacer(Modifier.height(AppSpacing.small))
                        Text(
                            "业务咨询与售后服务",
                            style = AppTypography.body,
                            color = Color.White.copy(alpha = 0.9f),
                        )
                    }
                }
                // Because of weight(1f), this area takes all the height left after the navigation
                // bar and the fixed 180 dp banner.
                PullToRefreshBox(
                    isRefreshing = uiState.refreshingCustomerTeams,
                    onRefresh = { viewModel.sendEvent(SettingsAccountEvent.RefreshCustomerTeams) },
                    modifier = Modifier.weight(1f).fillMaxWidth(),
                ) {
                    // This receives the same state snapshot that drives the refresh indicator.
                    customerServiceContent(
                        model = viewModel,
                        state = uiStateHolder,
                    )
                }
            }
            // Declared last in the Box, so it draws on top of the column.
            ToastOverlay(toast)
        }
}

/*
 * Draws the body of the customer service settings screen from the SettingsAccountState it is
 * given, choosing one of four views each time that state changes. Taps go back to
 * SettingsAccountViewModel: retry sends a load event, and tapping a team goes through
 * openCustomerTeam. The file-level colours below give the spinner, titles and card the same
 * palette.
 */


// Pull-to-refresh content of the customer service screen: loading, load error,
// empty hint, or the team list followed by the working-hours card.
@Composable
private fun BoxScope.customerServiceContent(model: SettingsAccountViewModel, state: State<SettingsAccountState>) {
    // Branch order matters: loading is checked first, so the spinner replaces the list during any
    // load, even when teams are already present.
    when {
        customerServiceState(state).loadingCustomerTeams -> {
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = Gold)
            }
        }
        // An error shows only while the list is empty, so a failed reload with teams still present
        // falls through to the list.
        customerServiceState(state).customerTeams.isEmpty() && customerServiceState(state).customerTeamsError != null -> {
            CustomerLoadError(customerServiceState(state).customerTeamsError) {
                // Retry sends LoadCustomerTeams to the model rather than loading here, so the
                // model's state drives the loading branch above.
                model.sendEvent(SettingsAccountEvent.LoadCustomerTeams)
            }
        }
        // With no teams and no error, this shows a fixed empty hint.
        customerServiceState(state).customerTeams.isEmpty() -> EmptyHint("暂无数据")
        else -> {
            // This scroll state is remembered inside this branch only, so the scroll position is
            // lost whenever loading or an empty state takes over.
            val scrollState = rememberScrollState()
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .verticalScroll(scrollState)
                    .padding(horizontal = AppSpacing.large, vertical = AppSpacing.large),
                verticalArrangement = Arrangement.spacedBy(AppSpacing.medium)
            ) {
                customerServiceState(state).customerTeams.forEach { team ->
                    CustomerTeamRow(team) {
                        // Each row passes its own team, so a tap opens exactly that team.
                        selectCustomerTeam(model, team)
                    }
                }

                // The working-hours card sits inside the same scrolling column, so it always comes
                // after the last team and scrolls with the list.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(AppShapes.largeCard)
                        .background(CardBg)
                        .padding(AppSpacing.large),
                    verticalArrangement = Arrangement.spacedBy(AppSpacing.small)
                ) {
                    // SpaceBetween keeps the title at the start of the row and the hours text at
                    // the end.
                    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                        Text(text = "工作时间", color = TextDark, fontWeight = FontWeight.Bold, style = AppTypography.sectionTitle)
                        Text(text = "周一至周日 09:00-19:00", color = TextDark, fontWeight = FontWeight.Bold, style = AppTypography.body)
                    }
                }
            }
        }
    }
}

/*
 * Settings sub-screens: a privacy policy page that stacks a nav bar over an embedded web view, and
 * an account-cancellation dialog that wraps a panel, turns outside taps into dismissal and can
 * overlay a toast. The dialog's dismissal is gated on the state's cancelling flag. A small helper
 * forwards a chosen customer team to the account view model as an event.
 */

private fun customerServiceState(state: State<SettingsAccountState>): SettingsAccountState = state.value

// Sends the chosen customer service team to the view model.
private fun selectCustomerTeam(model: SettingsAccountViewModel, team: CustomerServiceTeam) {
    model.sendEvent(SettingsAccountEvent.SelectCustomerTeam(team))
}

@Composable
fun PrivacyPolicyScreen(onBack: () -> Unit = {}) {
    Column(
        Modifier
            .fillMaxSize()
            .background(AppColors.surface)
            .statusBarsPadding()
            .testTag("settings_privacy_screen"),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        ProfileNavBar("隐私政策", "privacy_policy", onBack)
        // weight(1f) gives the web view all the height left below the nav bar; onBack is passed
        // through so the web view can also leave the screen.
        PlatformEmbeddedWebView(
            url = "https://www.privacy.example/shenhe.html",
            onExternalReturn = onBack,
            modifier = Modifier.fillMaxWidth().weight(1f),
        )
    }
}

@Composable
fun CancelAccountDialog(
    state: SettingsAccountState,
    toastMessage: String? = null,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
) {
    // The dialog cannot be dismissed while the account is being cancelled.
    val dismissDialog = {
        if (!state.cancellingAccount) {
            onDismiss()
        }
    }
    AppDialog(
        onDismissRequest = dismissDialog,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        // Taps on this full-screen backdrop call dismissDialog, so they respect the cancelling
        // guard.
        Box(
            Modifier
                .fillMaxSize()
                .noRippleClickable(dismissDialog),
            contentAlignment = Alignment.Center,
        ) {
            // The empty click handler consumes taps on the panel so they never reach the backdrop
            // and close the dialog.
            CancelAccountPanel(
                state = state,
                onDismiss = onDismiss,
                onConfirm = onConfirm,
                modifier = Modifier.noRippleClickable { },
            )
            // Drawn after the panel, the tip sits above it in the centre; a null message shows
            // nothing.
            toastMessage?.let {
                AppTip(
                    message = it,
                    modifier = Modifier.align(Alignment.Center),
                )
            }
        }
    }
}

/*
 * Renders the confirmation panel for cancelling an account, driven entirely by a
 * SettingsAccountState and two callbacks. A warning sits on top, followed by a fixed-height box
 * whose content is picked from the state: a spinner while the agreement loads, scrollable HTML
 * once non-blank text is present, otherwise a placeholder. Two buttons below route to onDismiss
 * and onConfirm, and each is guarded by the state's in-flight flags so the callbacks stay silent
 * during loading or cancellation. The panel keeps no state of its own, so the caller must update
 * the state to move it between these phases.
 */

/**
 * TextGray, TextHint and Gold alias theme values, so the panel follows AppColors where those are
 * used.
 */

@Composable
private fun CancelAccountPanel(
    state: SettingsAccountState,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Width is 86% of the parent but capped at 320dp: a 300dp parent gives 258dp, while on a 600dp
    // parent the cap wins over 516dp.
    Column(
        modifier = modifier
            .widthIn(max = 320.dp / 0.86f)
            .fillMaxWidth(0.86f)
            .clip(AppShapes.card)
            .background(CardBg)
            .padding(
                start = AppSpacing.medium,
                top = AppSpacing.large,
                end = AppSpacing.medium,
                bottom = AppSpacing.medium,
            ),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = "注销后账号将无法恢复，请谨慎操作。",
            color = Danger,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
            style = AppTypography.pageTitle,
        )
        Spacer(Modifier.height(AppSpacing.medium))
        // The fixed 210dp height keeps the panel the same size across the loading, content and
        // empty states, and long agreements scroll inside instead of growing the panel.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(210.dp)
                .clip(AppShapes.card)
                .background(Color(0xFFF7F7F7))
                .padding(AppSpacing.small),
            contentAlignment = Alignment.TopStart,
        ) {
            // Loading is checked first, so any earlier HTML stays hidden while a reload runs. A
            // blank string, whether empty or whitespace only, falls through to the placeholder.
            when {
                state.loadingCancelAgreement -> CircularProgressIndicator(
                    modifier = Modifier.align(Alignment.Center),
                    color = Gold,
                )
                // rememberScrollState keeps the scroll position across recompositions while this
                // branch stays active.
                state.cancelAgreementHtml.isNotBlank() -> Column(
                    modifier = Modifier.verticalScroll(rememberScrollState()),
                    horizontalAlignment = Alignment.Start,
                ) {
                    HtmlContent(state.cancelAgreementHtml)
                }
                else -> Text(
                    text = "暂无注销协议内容",
                    modifier = Modifier.align(Alignment.Center),
                    color = TextHint,
                    style = AppTypography.body,
                )
            }
        }
        Spacer(Modifier.height(AppSpacing.medium))
        // weight(1f) on both buttons splits the row width evenly after the small gap.
        Row(
            horizontalArrangement = Arrangement.spacedBy(AppSpacing.small),
            verticalAlignment = Alignment.Top,
        ) {
            DialogButton(
                text = "暂不注销",
                background = Color(0xFFF2F2F2),
                contentColor = TextGray,
                modifier = Modifier.weight(1f),
                onClick = {
                    // Dismissing is blocked while the cancellation request is running.
                    if (!state.cancellingAccount) {
                        onDismiss()
                    }
                },
            )
            // The label switches while cancellingAccount is true, which is the only progress cue
            // for the request.
            DialogButton(
                text = if (state.cancellingAccount) "注销中..." else "确认注销账户",
                background = Danger,
                contentColor = Color.White,
                modifier = Modifier
                    .weight(1f)
                    .testTag("settings_cancel_confirm"),
                onClick = {
                    if (!state.loadingCancelAgreement && !state.cancellingAccount) {
                        onConfirm()
                    }
                },
            )
        }
    }
}

/*
 * Draws a two-option selector that switches password editing between the login password and the
 * pay password. PasswordTabs keeps no state of its own: it highlights whichever tab matches the
 * selected value passed in and reports taps through onSelect. The caller must therefore store the
 * new selection and recompose with it, or the highlight will not move. Each PasswordTabItem draws
 * its label and indicator from its active flag alone.
 */

/**
 * File-level colour aliases shared by both tab composables; CardBg is fixed white, while the
 * others come from the AppColors theme.
 */


@Composable
private fun PasswordTabs(selected: PasswordEditTab, onSelect: (PasswordEditTab) -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(64.dp)
            .background(CardBg)
            .padding(vertical = AppSpacing.small)
    ) {
        // Both items get weight(1f), so they split the row width equally; a 360dp row gives each
        // tab 180dp.
        PasswordTabItem(
            text = "登录密码",
            active = selected == PasswordEditTab.LOGIN,
            modifier = Modifier.weight(1f),
            onClick = { onSelect(PasswordEditTab.LOGIN) }
        )
        PasswordTabItem(
            text = "支付密码",
            active = selected == PasswordEditTab.PAY,
            modifier = Modifier.weight(1f),
            onClick = { onSelect(PasswordEditTab.PAY) }
        )
    }
}

@Composable
private fun PasswordTabItem(text: String, active: Boolean, modifier: Modifier, onClick: () -> Unit) {
    // The whole column, label and indicator together, is the tap target, and heightIn keeps it at
    // least 48dp tall.
    Column(
        modifier = modifier
            .heightIn(min = 48.dp)
            .noRippleClickable(onClick),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The active tab is bold in the dark colour, and the inactive tab uses normal weight in
        // the hint colour.
        Text(
            text = text,
            color = if (active) TextDark else TextHint,
            fontWeight = if (active) FontWeight.Bold else FontWeight.Normal,
            style = AppTypography.sectionTitle
        )
        // The indicator below is always laid out, just transparent when inactive, so both labels
        // sit at the same height and nothing shifts when the selection changes.
        Spacer(Modifier.height(AppSpacing.compact))
        // Underline indicator, only coloured for the active tab
        Box(
            Modifier
                .width(32.dp)
                .height(3.dp)
                .clip(AppShapes.tag)
                .background(if (active) Gold else Color.Transparent)
        )
    }
}

/*
 * Renders a single-line, right-aligned text input for settings forms, with a hint shown while it
 * is empty and an optional masked password mode with an eye toggle. The caller owns the text: it
 * passes the value in and must write back what onValueChange reports. Only whether a password is
 * revealed is kept inside the input.
 */

// Colours used by the form fields.

/**
 * The keyboardType default is computed from password, so a password field gets a password keyboard
 * unless the caller passes another type.
 */
@Composable
private fun FormInput(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    modifier: Modifier = Modifier.fillMaxWidth(),
    password: Boolean = false,
    keyboardType: KeyboardType = if (password) KeyboardType.Password else KeyboardType.Text,
) {
    // This state is remembered per call site, so it survives recomposition but starts hidden again
    // once the input leaves composition; callers cannot set it.
    var passwordVisible by remember { mutableStateOf(false) }
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight 1 makes the box fill the width left after the eye button. CenterEnd keeps the
        // hint and the typed text right-aligned.
        Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.CenterEnd) {
            // BasicTextField has no placeholder of its own, so the hint is drawn in the same box
            // under the field and disappears with the first character.
            if (value.isEmpty()) {
                Text(
                    text = placeholder,
                    style = AppTypography.body,
                    color = TextHint,
                    textAlign = TextAlign.End,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
            // Declared after the hint, so it is drawn on top of it. It shows only the value passed
            // in, so an edit appears only after the caller updates that value.
            BasicTextField(
                value = value,
                onValueChange = onValueChange,
                textStyle = AppTypography.body.copy(
                    color = TextDark,
                    textAlign = TextAlign.End,
                    lineHeight = AppTypography.proportionalLineHeight,
                ),
                // Password text is masked unless the user has toggled it visible
                visualTransformation = if (password && !passwordVisible) {
                    PasswordVisualTransformation()
                } else {
                    VisualTransformation.None
                },
                keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
                cursorBrush = SolidColor(Gold),
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
        }
        // Only password inputs get the toggle, so plain fields use the full width for text.
        if (password) {
            IconButton(
                onClick = { passwordVisible = !passwordVisible },
                modifier = Modifier.size(AppSizes.buttonMinHeight),
            ) {
                // The eye_show image appears while the text is revealed, and the content
                // description switches with the same flag.
                Image(
                    painter = painterResource(
                        if (passwordVisible) {
                            Res.drawable.pay_pop_eye_show
                        } else {
                            Res.drawable.pay_pop_eye_hide
                        }
                    ),
                    contentDescription = if (passwordVisible) "隐藏密码" else "显示密码",
                    modifier = Modifier.size(AppSizes.iconMedium),
                )
            }
        }
    }
}

/*
 * Draws the customer service team card for the settings screens, plus a full-screen load-error
 * state. CustomerTeamRow derives everything it shows from the team's name: the icon through
 * customerServiceIcon, the title with a fallback, and an optional description line. The caller
 * supplies the click handler and any trailing widget. The error composable passes its message to
 * CommonStatusContent, which also picks the status type from that message.
 */

/**
 * The card fill is fixed white whatever the theme. TextDark is shared by the title and, at 75%
 * alpha, by the description.
 */


/**
 * 客服团队卡片行，整卡可点击。
 *
 * @param trailingContent 可选，显示在卡片右侧顶部
 */
@Composable
fun CustomerTeamRow(
    team: CustomerServiceTeam,
    trailingContent: @Composable (() -> Unit)? = null,
    onClick: () -> Unit,
) {
    // Clipping comes before background, so the white fill follows the large card shape. Padding is
    // applied after the click modifier, so taps in the padded border also trigger onClick.
    val rowModifier = Modifier
        .fillMaxWidth()
        .clip(AppShapes.largeCard)
        .background(CardBg)
        .noRippleClickable(onClick = onClick)
        .padding(AppSpacing.large)

    Row(
        modifier = rowModifier,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Image(
            painter = painterResource(customerServiceIcon(team.name)),
            contentDescription = null,
            modifier = Modifier
                .size(56.dp)
                .clip(AppShapes.circle),
            contentScale = ContentScale.Crop,
        )
        Spacer(Modifier.width(AppSpacing.medium))
        // weight(1f) gives the text column all the leftover width. This keeps trailing content at
        // the right edge and makes long names ellipsize instead of pushing it out.
        Column(modifier = Modifier.weight(1f)) {
            // A blank name such as "  " shows "客服". The icon still uses the raw name and falls
            // back to the team icon.
            Text(
                team.name.ifBlank { "客服" },
                style = AppTypography.sectionTitle,
                color = TextDark,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            val description = customerTeamDescription(team.name)
            // When there is no description, both the spacer and the text are skipped, so no empty
            // gap is left under the title.
            if (description != null) {
                Spacer(Modifier.height(AppSpacing.compact))
                Text(
                    description,
                    style = AppTypography.hint,
                    color = TextDark.copy(alpha = 0.75f),
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        if (trailingContent != null) {
            Spacer(Modifier.width(AppSpacing.small))
            // Top alignment overrides the row's centered alignment and pins the trailing content
            // to the card's upper corner.
            Box(modifier = Modifier.align(Alignment.Top)) {
                trailingContent()
            }
        }
    }
}

@Composable
private fun CustomerLoadError(message: String?, onRetry: () -> Unit) {
    // The first argument of inferCommonStatusType is always empty. A null message becomes "" for
    // the type check but is passed to CommonStatusContent unchanged.
    CommonStatusContent(
        type = inferCommonStatusType("", message.orEmpty()),
        description = message,
        onAction = onRetry,
        modifier = Modifier.fillMaxSize(),
    )
}

/** 按客服名称映射图标。 */
private fun customerServiceIcon(name: String): DrawableResource = when {
    // The checks run in order, so a name containing both 回收 and 技术 gets the recycle icon. Any
    // other name, including a blank one, gets the team icon.
    name.contains("回收") -> Res.drawable.customer_recycle
    name.contains("技术") -> Res.drawable.customer_tech
    else -> Res.drawable.customer_team
}

/*
 * Private UI helpers for the settings sub-screens: a team-description lookup, an empty-state
 * placeholder, a pill-shaped dialog button, a centered tip overlay and a ripple-free click
 * modifier. DialogButton takes its click handling from noRippleClickable. ToastOverlay is a
 * BoxScope extension, so it can only be called inside a Box, where it aligns to the centre.
 */

// The technical team gets no description.
private fun customerTeamDescription(name: String): String? = when {
    name.contains("销售") -> "处理订单异常、支付问题、退换货、售后服务与投诉建议"
    name.contains("回收") -> "处理回收预约、上门取件、物品估价等相关咨询"
    name.contains("技术") -> null
    else -> "提供业务咨询与相关服务"
}

@Composable
private fun EmptyHint(text: String) {
    // Only the message varies between callers; the type and title are fixed.
    CommonStatusContent(
        type = CommonStatusType.EMPTY,
        modifier = Modifier.fillMaxSize(),
        title = "暂无数据",
        description = text,
    )
}

@Composable
private fun DialogButton(
    text: String,
    background: Color,
    contentColor: Color,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // The height is a minimum of 44 dp, so wrapped text can grow the button. Clipping comes before
    // the background so the fill follows the pill shape. The border colour is chosen by exact
    // equality with Danger: a Danger fill gets a matching border, and any other fill gets the
    // strong border.
    Box(
        modifier = modifier
            .heightIn(min = 44.dp)
            .clip(AppShapes.pill)
            .background(background)
            .border(AppBorders.standard, if (background == Danger) Danger else AppColors.borderStrong, AppShapes.pill)
            .noRippleClickable(onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(text, color = contentColor, style = AppTypography.compactAction, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
    }
}

@Composable
private fun BoxScope.ToastOverlay(message: String?) {
    // A null message draws nothing, so clearing the state hides the tip.
    if (message != null) {
        AppTip(message, modifier = Modifier.align(Alignment.Center))
    }
}

@Composable
private fun Modifier.noRippleClickable(onClick: () -> Unit): Modifier {
    // remember keeps one interaction source across recompositions. Setting indication to null
    // removes the ripple, while clicks still reach onClick.
    val interactionSource = remember { MutableInteractionSource() }
    return clickable(interactionSource = interactionSource, indication = null, onClick = onClick)
}
