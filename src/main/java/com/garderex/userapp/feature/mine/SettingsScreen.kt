/*
 * Renders the account settings page: a list of setting rows, a logout button, a version label and
 * the logout and account-cancellation dialogs. SettingsScreen reads UI state and one-off effects
 * from SettingsAccountViewModel and sends it events only for account cancellation; every other row
 * is passed to onItemClick. Local remembered flags decide which dialog is visible, and a transient
 * toast clears itself after a delay. SettingRow and the noRippleClickable modifier give every
 * tappable area the same card styling and click handling, with no press indication.
 */
package com.garderex.userapp.feature.mine

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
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
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.garderex.userapp.core.network.ApiConfig
import com.garderex.userapp.core.platform.appVersionName
import com.garderex.userapp.core.ui.AppConfirmDialog
import com.garderex.userapp.core.ui.AppTip
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppShapes
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography
import com.garderex.userapp.core.util.toSafeUserMessage
import com.garderex.userapp.feature.profile.ProfileNavBar
import kotlinx.coroutines.delay
import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.painterResource
import userapp.shared.generated.resources.Res
import userapp.shared.generated.resources.figma_settings_about_vector
import userapp.shared.generated.resources.figma_settings_address_vector
import userapp.shared.generated.resources.figma_settings_cancel_vector
import userapp.shared.generated.resources.figma_settings_card_vector
import userapp.shared.generated.resources.figma_settings_password_vector
import userapp.shared.generated.resources.figma_settings_privacy_vector
import userapp.shared.generated.resources.figma_settings_service_vector
import userapp.shared.generated.resources.settings_blocked_users
import userapp.shared.generated.resources.row_arrow

/**
 * All callbacks default to no-ops, so only the view model is required. The version defaults to
 * appVersionName(), and the version label only responds to taps when versionEntryEnabled is true.
 */
@Composable
fun SettingsScreen(
    viewModel: SettingsAccountViewModel,
    version: String = appVersionName(),
    versionEntryEnabled: Boolean = false,
    onBack: () -> Unit = {},
    onItemClick: (SettingItem) -> Unit = {},
    onVersionClick: () -> Unit = {},
    onLogout: () -> Unit = {},
    onAccountCancelled: () -> Unit = {},
) {
    // This state is only passed to CancelAccountDialog; the rest of the screen is driven by the
    // local flags below.
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    val env by ApiConfig.environment.collectAsState()
    val customDomain by ApiConfig.customDomain.collectAsState()
    var logoutConfirm by remember { mutableStateOf(false) }
    var cancelAccountVisible by remember { mutableStateOf(false) }
    var toast by remember { mutableStateOf<String?>(null) }
    // A custom domain overrides the environment profile name in the version label
    val environmentName = if (customDomain != null && customDomain!!.isNotBlank()) "custom" else env.profileName
    val items = listOf(
        Triple(SettingItem.SERVICE, Res.drawable.figma_settings_service_vector, "联系客服"),
        Triple(SettingItem.PASSWORD, Res.drawable.figma_settings_password_vector, "修改密码"),
        Triple(SettingItem.CARD, Res.drawable.figma_settings_card_vector, "卡包管理"),
        Triple(SettingItem.ADDRESS, Res.drawable.figma_settings_address_vector, "地址管理"),
        Triple(SettingItem.BLOCKED_USERS, Res.drawable.settings_blocked_users, "已屏蔽用户"),
        Triple(SettingItem.PRIVACY, Res.drawable.figma_settings_privacy_vector, "隐私政策"),
        Triple(SettingItem.CANCEL_ACCOUNT, Res.drawable.figma_settings_cancel_vector, "注销账号"),
        Triple(SettingItem.ABOUT, Res.drawable.figma_settings_about_vector, "关于我们"),
    )
    // This is keyed on the view model, so collection restarts only if a different instance is
    // supplied. Effects are one-shot and are handled only while this screen is in composition.
    LaunchedEffect(viewModel) {
        viewModel.effect.collect { effect ->
            when (effect) {
                is SettingsAccountEffect.ShowToast -> toast = effect.message.toSafeUserMessage()
                // The dialog flag is cleared before onAccountCancelled runs, so a caller that
                // navigates away does not leave a dialog pending.
                SettingsAccountEffect.AccountCancelled -> {
                    cancelAccountVisible = false
                    onAccountCancelled()
                }
                is SettingsAccountEffect.OpenCustomerChat -> Unit
                SettingsAccountEffect.PasswordUpdated -> Unit
            }
        }
    }
    // Keyed on the message, so a new toast restarts the 1800 ms timer. Setting it back to null
    // relaunches the effect, which then does nothing.
    LaunchedEffect(toast) {
        if (toast != null) {
            delay(1800)
            toast = null
        }
    }
    Column(Modifier.fillMaxSize().background(AppColors.surfaceMuted).statusBarsPadding()) {
        ProfileNavBar("设置", "settings", onBack)
        Spacer(Modifier.height(AppSpacing.medium))
        Column(
            Modifier.fillMaxWidth().padding(horizontal = AppSpacing.small, vertical = 0.dp),
            verticalArrangement = Arrangement.spacedBy(AppSpacing.small),
        ) {
            // The remembered lambda stays stable across recompositions until item, viewModel or
            // onItemClick changes.
            items.forEach { (item, icon, title) ->
                val action = remember(item, viewModel, onItemClick) {
                    {
                        // CANCEL_ACCOUNT is handled here and never reaches onItemClick. It opens
                        // the dialog and asks the view model to load the cancellation agreement in
                        // the same tap.
                        if (item == SettingItem.CANCEL_ACCOUNT) {
                            cancelAccountVisible = true
                            viewModel.sendEvent(SettingsAccountEvent.LoadCancelAgreement)
                        } else {
                            onItemClick(item)
                        }
                    }
                }
                SettingRow(icon, title, action)
            }
        }
        Spacer(Modifier.height(AppSpacing.small))
        Box(
            Modifier.fillMaxWidth().padding(horizontal = AppSpacing.small, vertical = 0.dp),
            Alignment.TopStart,
        ) {
            // Tapping logout only raises the confirmation flag; onLogout runs only from the
            // dialog's primary action.
            Box(
                Modifier.fillMaxWidth()
                    .heightIn(min = 44.dp)
                    .clip(AppShapes.card)
                    .background(MineTokens.logoutBg)
                    .noRippleClickable { logoutConfirm = true },
                Alignment.Center,
            ) {
                Text(
                    "退出登录",
                    color = MineTokens.logoutRed,
                    fontWeight = FontWeight.Bold,
                    style = AppTypography.button,
                )
            }
        }
        Spacer(Modifier.height(AppSpacing.small))
        // The tap target is built before padding is applied, so the padded area around the text is
        // clickable too.
        val versionContainer = if (versionEntryEnabled) {
            Modifier.fillMaxWidth().noRippleClickable(onVersionClick)
        } else {
            Modifier.fillMaxWidth()
        }
        // The label joins the version, a hyphen and environmentName.
        Text(
            "版本号：" + version + "-" + environmentName,
            modifier = versionContainer.padding(vertical = AppSpacing.small),
            color = MineTokens.textHint,
            textAlign = TextAlign.Center,
            style = AppTypography.hint,
        )
    }
    // Every exit path clears logoutConfirm. Only the primary action goes on to call onLogout,
    // after the flag is already cleared.
    if (logoutConfirm) {
        AppConfirmDialog(
            title = "提示",
            message = "确认退出登录吗？",
            confirmText = "确定",
            onConfirm = {
                logoutConfirm = false
                onLogout()
            },
            onDismissRequest = { logoutConfirm = false },
            dismissText = "取消",
        )
    }
    if (cancelAccountVisible) {
        // The current toast is handed to the dialog, while confirming only sends an event. The
        // dialog closes through the AccountCancelled effect, not through this callback.
        CancelAccountDialog(
            state = state,
            toastMessage = toast,
            onDismiss = { cancelAccountVisible = false },
            onConfirm = { viewModel.sendEvent(SettingsAccountEvent.ConfirmCancelAccount) },
        )
    }
    // The screen-level tip is suppressed while the cancellation dialog is open, so a toast raised
    // during cancellation is not drawn a second time behind the dialog.
    if (toast != null && !cancelAccountVisible) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { AppTip(toast.orEmpty()) }
    }
}

/**
 * Draws one tappable card row with a leading icon, a title and a trailing arrow. The modifiers
 * clip before the background and click handling so both follow the card shape. Horizontal padding
 * is applied after clickable so the whole card, including its edges, responds to taps. The minimum
 * height keeps the row at least 48 dp tall. The title doubles as the icon's content description,
 * and the arrow is decorative.
 */
@Composable
private fun SettingRow(resource: DrawableResource, title: String, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth()
            .clip(AppShapes.card)
            .background(MineTokens.cardBg)
            .noRippleClickable(onClick)
            .padding(horizontal = AppSpacing.large)
            .heightIn(min = 48.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Image(
            painterResource(resource),
            title,
            Modifier.size(20.dp),
        )
        Spacer(Modifier.width(AppSpacing.small))
        Text(title, color = MineTokens.textDark, fontWeight = FontWeight.Normal, style = AppTypography.body)
        // The weighted spacer takes the leftover width, pushing the arrow to the trailing edge.
        Spacer(Modifier.weight(1f))
        Image(
            painterResource(Res.drawable.row_arrow),
            contentDescription = null,
            modifier = Modifier.size(14.dp),
        )
    }
}

/**
 * Makes the receiver clickable with no indication, so presses give no ripple or highlight. It
 * remembers one interaction source per call site and therefore must be called during composition,
 * like any composable.
 */
@Composable
private fun Modifier.noRippleClickable(onClick: () -> Unit): Modifier {
    val source = remember { MutableInteractionSource() }
    return clickable(
        interactionSource = source,
        indication = null,
        onClick = onClick,
    )
}
