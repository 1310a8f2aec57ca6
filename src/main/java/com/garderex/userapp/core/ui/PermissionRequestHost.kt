/*
 * Shows the permission prompt that the shared coordinator currently publishes, drawing nothing
 * while no prompt is set. While it is in composition, the host registers itself with the
 * coordinator and forwards every app lifecycle state to it. The SYSTEM stage draws a purpose
 * notice pinned near the top of the screen and reports back once it has been drawn. Every other
 * stage draws a confirm dialog whose text and buttons depend on the stage. Each button press is
 * sent back through act with the id of the prompt being shown.
 */
package com.garderex.userapp.core.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.window.DialogProperties
import com.garderex.userapp.core.platform.AppLifecycle
import com.garderex.userapp.core.platform.PermissionPromptAction
import com.garderex.userapp.core.platform.PermissionPromptStage
import com.garderex.userapp.core.platform.PermissionRequests
import com.garderex.userapp.core.platform.displayName
import com.garderex.userapp.core.ui.theme.AppBorders
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppShapes
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography

@Composable
fun PermissionRequestHost(ownerKey: Any) {
    val coordinator = PermissionRequests.coordinator
    val prompt by coordinator.prompt.collectAsState()

    // Registration is keyed on ownerKey, so a new key detaches the old token before attaching a
    // new one. Leaving composition also detaches, and always with the same token that attachHost
    // returned.
    DisposableEffect(ownerKey) {
        val token = coordinator.attachHost()
        onDispose { coordinator.detachHost(token) }
    }
    // Keyed on the coordinator, so lifecycle collection runs for as long as this host stays
    // composed and is cancelled with it.
    LaunchedEffect(coordinator) {
        AppLifecycle.state.collect { coordinator.lifecycleChanged(it) }
    }

    // Both effects above are declared before this early return. Host registration and lifecycle
    // forwarding therefore stay active even while there is no prompt to draw.
    val current = prompt ?: return
    val permissionName = current.purpose.permission.displayName
    // Each handler captures the id of the prompt rendered in this composition, so a press is
    // reported against that exact prompt.
    val cancel = { coordinator.act(current.id, PermissionPromptAction.CANCEL) }
    val settings = { coordinator.act(current.id, PermissionPromptAction.SETTINGS) }
    val continueRequest = { coordinator.act(current.id, PermissionPromptAction.CONTINUE) }

    when (current.stage) {
        PermissionPromptStage.SYSTEM -> {
            // Cancel is the dismiss handler, and clicking outside does not dismiss. Turning off
            // the platform width lets the box fill the screen, so the notice card can sit at the
            // top below the status bar.
            AppDialog(
                cancel,
                DialogProperties(dismissOnClickOutside = false, usePlatformDefaultWidth = false),
            ) {
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .statusBarsPadding()
                        .padding(AppSpacing.pageHorizontal),
                ) {
                    Column(
                        modifier = Modifier
                            .align(Alignment.TopCenter)
                            .fillMaxWidth()
                            .background(AppColors.permissionNoticeBackground, AppShapes.largeCard)
                            .border(AppBorders.strong, AppColors.permissionNoticeBorder, AppShapes.largeCard)
                            .padding(AppSpacing.cardContent)
                            .testTag("permission_purpose_notice"),
                        verticalArrangement = Arrangement.spacedBy(AppSpacing.small),
                    ) {
                        Text(
                            text = "为什么要使用$permissionName",
                            color = AppColors.textPrimary,
                            style = AppTypography.sectionTitle,
                        )
                        Text(
                            text = current.purpose.explanation,
                            color = AppColors.textBody,
                            style = AppTypography.body,
                        )
                    }
                }
            }
            // Keyed on id and stage, so the effect restarts for a new prompt. If the prompt
            // changes before both frames pass, the effect is cancelled and noticeRendered is never
            // sent for the old id.
            LaunchedEffect(current.id, current.stage) {
                // Wait two frames so the notice is actually drawn before reporting it.
                withFrameNanos {}
                withFrameNanos {}
                coordinator.noticeRendered(current.id)
            }
        }

        else -> {
            // SETTINGS_FAILED and RESTRICTED only inform. They get a single acknowledge button
            // that cancels the prompt.
            val resourceActivity = current.stage == PermissionPromptStage.SETTINGS_FAILED
            val restricted = current.stage == PermissionPromptStage.RESTRICTED
            // RETRY and any other stage not listed fall back to the "enable permission" title.
            val title = when (current.stage) {
                PermissionPromptStage.CONFIRM -> "允许网页使用$permissionName"
                PermissionPromptStage.SETTINGS -> "开启${permissionName}权限"
                PermissionPromptStage.SETTINGS_FAILED -> "打不开手机设置"
                PermissionPromptStage.WAITING_SETTINGS -> "开启${permissionName}权限后返回"
                PermissionPromptStage.RESTRICTED -> "${permissionName}暂时无法使用"
                else -> "开启${permissionName}权限"
            }
            val message = when (current.stage) {
                // Most stage messages start with the purpose explanation and add stage-specific
                // guidance after a line break. CONFIRM and unlisted stages show the explanation
                // alone.
                PermissionPromptStage.SETTINGS -> current.purpose.explanation + "\n还没有允许使用" + permissionName + "，请到手机设置中开启。也可以取消，继续使用其他功能。"
                PermissionPromptStage.SETTINGS_FAILED -> "请打开手机设置，找到“水贝搬运工”，允许使用" + permissionName + "。"
                PermissionPromptStage.WAITING_SETTINGS -> "请在手机设置里允许使用" + permissionName + "。回到这里后会自动检查，你也可以取消本次操作。"
                PermissionPromptStage.RETRY -> current.purpose.explanation + "\n" + permissionName + "权限还没开启，点击“去开启”后，选择允许就可以使用。你也可以到手机设置中开启。"
                PermissionPromptStage.RESTRICTED -> current.purpose.explanation + "\n手机系统限制了这个权限，暂时不能开启。你可以检查手机的访问限制设置。"
                else -> current.purpose.explanation
            }
            // The informational stages are checked first, so they always get the acknowledge label
            // whatever else applies.
            val confirmText = when {
                resourceActivity || restricted -> "知道了"
                current.stage == PermissionPromptStage.SETTINGS -> "去设置开启"
                current.stage == PermissionPromptStage.WAITING_SETTINGS -> "重新检查"
                current.stage == PermissionPromptStage.RETRY -> "去开启"
                else -> "允许使用"
            }
            // WAITING_SETTINGS and RETRY reach the fallback branch. So "recheck" and "go enable"
            // both send CONTINUE, and only the SETTINGS stage's main button sends SETTINGS.
            val confirmAction = when {
                resourceActivity || restricted -> cancel
                current.stage == PermissionPromptStage.CONFIRM -> continueRequest
                current.stage == PermissionPromptStage.SETTINGS -> settings
                else -> continueRequest
            }
            // Dismissing always cancels. In the informational stages dismissText becomes null, and
            // only RETRY gets the extra button that sends SETTINGS.
            AppConfirmDialog(
                title = title,
                message = message,
                confirmText = confirmText,
                onConfirm = confirmAction,
                onDismissRequest = cancel,
                dismissText = "取消".takeUnless { resourceActivity || restricted },
                confirmModifier = Modifier.testTag("permission_confirm"),
                dismissModifier = Modifier.testTag("permission_cancel"),
                extraAction = AppDialogAction("去设置开启", settings).takeIf { current.stage == PermissionPromptStage.RETRY },
            )
        }
    }
}
