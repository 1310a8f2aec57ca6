/*
 * Settings sub-screens: a privacy policy page that stacks a nav bar over an embedded web view, and
 * an account-cancellation dialog that wraps a panel, turns outside taps into dismissal and can
 * overlay a toast. The dialog's dismissal is gated on the state's cancelling flag. A small helper
 * forwards a chosen customer team to the account view model as an event.
 */
package com.garderex.userapp.feature.mine

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.window.DialogProperties
import com.garderex.userapp.core.ui.AppDialog
import com.garderex.userapp.core.ui.AppTip
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.domain.model.CustomerServiceTeam
import com.garderex.userapp.feature.profile.ProfileNavBar
import com.garderex.userapp.feature.web.PlatformEmbeddedWebView

// Sends the chosen customer service team to the view model.
private fun selectCustomerTeam(model: SettingsAccountViewModel, team: CustomerServiceTeam) {
    model.sendEvent(SettingsAccountEvent.SelectCustomerTeam(team))
}

@Composable
fun PrivacyPolicyScreen(onBack: () -> Unit = {}) {
    Column(
        Modifier
            .fillMaxSize()
            .background(AppColors.Surface)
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
            onBack = onBack,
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
