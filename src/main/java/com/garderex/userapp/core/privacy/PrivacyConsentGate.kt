/*
 * Gates entry to the app behind a consent flow, where a remembered `step` value decides what is
 * drawn. In INITIAL the splash image sits behind the agreement dialog. Refusing there opens a
 * second confirmation dialog, and refusing again (DECLINED) replaces the splash with an
 * explanation page whose button returns to INITIAL. Accepting in either dialog only calls
 * `onAccept`; nothing here stores consent, so the caller must record it and stop showing this
 * gate. PolicyLinks draws the same two document links in both dialogs and on the explanation page.
 */
package com.garderex.userapp.core.privacy

import androidx.compose.foundation.Image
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
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.garderex.userapp.core.ui.AppConfirmDialog
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography
import org.jetbrains.compose.resources.painterResource
import userapp.shared.generated.resources.Res
import userapp.shared.generated.resources.launch_splash

private val Gold = Color(0xFFF8C20F)
private val TextDark = Color(0xFF282828)
private val TextGray = AppColors.textSecondary

@Composable
/** 合规授权闭环 */
fun PrivacyConsentGate(onAccept: () -> Unit) {
    // Held with remember, not rememberSaveable, so the step survives recomposition but falls back
    // to INITIAL whenever this composable leaves composition or the activity is recreated.
    var step by remember { mutableStateOf(ConsentGateStep.INITIAL) }
    val uriHandler = LocalUriHandler.current
    // Keyed on uriHandler so these lambdas keep the same identity across recompositions and are
    // rebuilt only if the handler changes.
    val openAgreement = remember(uriHandler) { { uriHandler.openUri("https://www.app-service.example/user-agreement.html") } }
    val openPrivacy = remember(uriHandler) { { uriHandler.openUri("https://www.app-service.example/shenhe.html") } }
    // False only in DECLINED; in both dialog steps the splash stays visible behind the dialog.
    val showContent = step != ConsentGateStep.DECLINED

    Box(modifier = Modifier.fillMaxSize().background(AppColors.surface)) {
        if (showContent) {
            Image(
                painter = painterResource(Res.drawable.launch_splash),
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop
            )
        } else {
            // Fallback page for DECLINED, shown with no dialog over it, so its button is the only
            // path back into the flow.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .statusBarsPadding()
                    .padding(horizontal = AppSpacing.section),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(
                    text = "需要同意后才能使用",
                    style = AppTypography.keyData,
                    color = TextDark,
                    fontWeight = FontWeight.Bold
                )
                Spacer(Modifier.height(AppSpacing.medium))
                Text(
                    text = "我们不会在你同意前进入业务页面。你可以阅读服务协议和隐私政策后重新选择。",
                    style = AppTypography.body,
                    color = TextGray,
                    textAlign = TextAlign.Center
                )
                PolicyLinks(openAgreement, openPrivacy)
                Spacer(Modifier.height(AppSpacing.section))
                // Setting INITIAL shows the splash and the agreement dialog again, restarting the
                // whole flow.
                val onReset = remember { { step = ConsentGateStep.INITIAL } }
                Button(
                    onClick = onReset,
                    modifier = Modifier.fillMaxWidth().height(44.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Gold,
                        contentColor = TextDark
                    )
                ) {
                    Text("重新阅读并选择", style = AppTypography.buttonPrimary)
                }
            }
        }
    }

    // Evaluated after the Box so the dialog for the current step is composed over the background
    // chosen above.
    when (step) {
        ConsentGateStep.INITIAL -> {
            // An empty dismiss-request handler means a dismiss request that does not come from a
            // button leaves the step unchanged, so the user must pick one of the two buttons.
            val onInitialDismiss = remember { { } }
            // The first refusal does not decline outright; it moves to a second prompt that
            // explains the app cannot be used without consent.
            val onInitialCancel = remember { { step = ConsentGateStep.CONFIRM_REFUSAL } }
            AppConfirmDialog(
                title = "服务协议和隐私政策",
                message = "请务必审慎阅读、充分理解服务协议和隐私政策各项条款。为提供登录、交易、内容发布、消息、直播和支付服务，我们会处理必要的账号、订单与操作日志；相机、相册和麦克风仅在你主动使用对应功能时申请。为改进服务，我们还会统计随机安装标识、机型、系统及应用版本、登录账号与前台使用时长，不采集设备序列号或SIM手机号。",
                confirmText = "同意并接受",
                onConfirm = onAccept,
                onDismissRequest = onInitialDismiss,
                dismissText = "暂不同意",
                onDismiss = onInitialCancel,
                content = { PolicyLinks(openAgreement, openPrivacy) }
            )
        }
        ConsentGateStep.CONFIRM_REFUSAL -> {
            val onRefusalDismiss = remember { { } }
            // A second refusal moves to DECLINED, which removes this dialog and swaps the splash
            // for the explanation page.
            val onRefusalCancel = remember { { step = ConsentGateStep.DECLINED } }
            AppConfirmDialog(
                title = "确认提示",
                message = "进入应用前，你需要先同意服务协议和隐私政策，否则将无法使用应用。",
                confirmText = "同意并继续",
                onConfirm = onAccept,
                onDismissRequest = onRefusalDismiss,
                dismissText = "暂不使用",
                onDismiss = onRefusalCancel,
                content = { PolicyLinks(openAgreement, openPrivacy) }
            )
        }
        // Nothing is drawn on top in DECLINED; the fallback column above is the whole screen.
        ConsentGateStep.DECLINED -> Unit
    }
}

@Composable
private fun PolicyLinks(openAgreement: () -> Unit, openPrivacy: () -> Unit) {
    // Centred row with top padding so the links sit under the text above them, both inside the
    // dialogs and on the fallback page.
    Row(
        modifier = Modifier.fillMaxWidth().padding(top = AppSpacing.medium),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.Top
    ) {
        // Each title is its own click target, so tapping one opens only that document through the
        // URI handler passed in.
        Text("《服务协议》", modifier = Modifier.clickable(onClick = openAgreement), color = AppColors.agreementLink, style = AppTypography.agreementLink)
        Text("《隐私政策》", modifier = Modifier.clickable(onClick = openPrivacy), color = AppColors.agreementLink, style = AppTypography.agreementLink)
    }
}
