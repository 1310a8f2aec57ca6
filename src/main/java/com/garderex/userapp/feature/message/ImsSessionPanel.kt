/*
 * Compose pieces for a support consultation session, all driven by one ImsSessionController whose
 * state and typingState flows they collect. ImsSessionPanel polls the controller, sends debounced
 * typing notices, expires the remote typing indicator and shows waiting or typing hints.
 * ImsConsultationInfo shows service hours and a status label, ImsEndConsultationAction ends an
 * open session after confirmation, and ImsClosedConsultationActions offers a confirmed reopen once
 * the session is closed. Each one renders nothing for a null controller or a session the user
 * doesn't own. Dialog-local state is remembered with the controller as key, so switching
 * controllers resets it.
 */
package com.garderex.userapp.feature.message

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign

import com.garderex.userapp.core.im.ims.ImsSessionController
import com.garderex.userapp.core.im.ims.ImsSessionState
import com.garderex.userapp.core.ui.AppConfirmDialog
import com.garderex.userapp.core.util.toSafeUserMessage
import com.garderex.userapp.core.ui.theme.AppBorders
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppShapes
import com.garderex.userapp.core.ui.theme.AppSizes
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.StateFlow

import org.jetbrains.compose.resources.painterResource

import userapp.shared.generated.resources.Res
import userapp.shared.generated.resources.figma_product_review_star_vector

import java.util.concurrent.CancellationException

/**
 * Starts the five-second refresh loop before checking ownership, so sessions not yet owned are
 * still refreshed and can become owned; everything after the ownership return needs state.owned to
 * be true. The controller is the effect key, so a new controller cancels the old loop and starts a
 * fresh one.
 */
@Composable
fun ImsSessionPanel(
    controller: ImsSessionController?,
    input: String
) {
    if (controller == null) return
    val state by controller.state.collectAsState()
    val typingState by controller.typingState.collectAsState()
    // Poll the session every five seconds while the panel is shown.
    LaunchedEffect(controller) {
        while (true) {
            try {
                controller.refresh()
            } catch (e: CancellationException) {
                // Rethrowing cancellation lets the loop stop when the effect leaves composition or
                // its key changes. Without it the catch-all below would treat cancellation as a
                // failed refresh and keep looping.
                throw e
            } catch (e: Exception) {
                // A failed refresh is retried on the next tick.
            }
            delay(5_000)
        }
    }
    if (!state.owned) return
    // Every change to input restarts this effect and cancels the pending delay, which debounces
    // typing notices. For example, keys typed 100 ms apart cancel each other, and typing() runs
    // once, 300 ms after the last keystroke. Blank input, a closed session or one that is closing
    // sends nothing.
    LaunchedEffect(input, state.status, state.closing) {
        if (input.isBlank() || state.status == "closed" || state.closing) return@LaunchedEffect
        delay(300)
        try {
            controller.typing()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Typing notifications are best effort.
        }
    }
    // Keyed on the typing map itself, so each new map from the controller restarts the
    // three-second timer. The indicator is cleared only after three seconds with no newer typing
    // event, and an empty map never triggers a clear.
    LaunchedEffect(typingState) {
        if (typingState.isNotEmpty()) {
            delay(3_000)
            controller.clearTyping()
        }
    }
    // Draws the padded bar only when at least one of the two hints below will show, so no empty
    // strip appears. The two conditions here must stay in step with the checks at the hint lines.
    if ((state.status == "waiting" && !state.closing) || (!state.closing && state.status != "closed" && typingState.containsKey(controller.teamCode))) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(AppColors.surface)
                .padding(horizontal = AppSpacing.pageHorizontal, vertical = AppSpacing.small),
            verticalArrangement = Arrangement.spacedBy(AppSpacing.tiny)
        ) {
            if (state.status == "waiting" && !state.closing) {
                Text("已等待 ${state.waitingSeconds} 秒，您可以先留言", color = AppColors.textSecondary, style = AppTypography.hint)
            }
            // Only the entry keyed by controller.teamCode shows the hint; typing entries for any
            // other key are ignored here.
            if (!state.closing && state.status != "closed" && typingState.containsKey(controller.teamCode)) {
                Text("客服正在输入…", style = AppTypography.hint)
            }
        }
    }
}

/**
 * Confirm dialog reached from the reopen button. The same dialog also renders a star rating form
 * when actionMode is "rate". onNotice receives a short message after a successful submit.
 */
@Composable
fun ImsClosedConsultationActions(controller: ImsSessionController?, onNotice: (String) -> Unit) {
    if (controller == null) return
    val state by controller.state.collectAsState()
    val scope = rememberCoroutineScope()
    // null means no dialog is open; "rate" picks the rating form and anything else the reopen
    // text.
    var actionMode by remember(controller) { mutableStateOf<String?>(null) }
    var rating by remember(controller) { mutableStateOf(5) }
    var comment by remember(controller) { mutableStateOf("") }
    var loading by remember(controller) { mutableStateOf(false) }
    var errorMessage by remember(controller) { mutableStateOf<String?>(null) }
    // The remembered states are declared before this return, so they keep their values while the
    // actions are hidden. Actions show only for an owned, closed session that is not in the middle
    // of closing.
    if (!state.owned || state.status != "closed" || state.closing) return
    Row(
        modifier = Modifier.fillMaxWidth().height(IntrinsicSize.Min),
        horizontalArrangement = Arrangement.spacedBy(AppSpacing.small),
        verticalAlignment = Alignment.Top
    ) {
        // The Row is sized with IntrinsicSize.Min, so fillMaxHeight makes the button match the
        // tallest item in the row.
        SessionAction(
            "重新咨询",
            primary = true,
            enabled = !loading,
            modifier = Modifier.weight(3f).fillMaxHeight()
        ) {
            errorMessage = null
            actionMode = "reopen"
        }
    }
    // A local copy gives a stable, smart-cast non-null mode for the dialog and its callbacks
    // during this composition.
    val mode = actionMode
    if (mode != null) {
        AppConfirmDialog(
            title = if (mode == "rate") "服务评价" else "重新咨询",
            message = if (mode == "rate") "" else "将沿用当前会话重新咨询，继续保留全部聊天记录。",
            confirmText = if (mode == "rate") "提交评价" else "确认咨询",
            onConfirm = {
                if (loading) return@AppConfirmDialog
                scope.launch {
                    errorMessage = null
                    loading = true
                    // The first argument is true only in rate mode, together with the chosen
                    // rating and comment. Any thrown exception becomes a failure, which shows an
                    // error inside the still-open dialog.
                    runCatching { if (mode == "rate") controller.evaluate(rating, comment) else controller.reopen() }
                        .onSuccess {
                            actionMode = null
                            // A successful rating resets the stars to the default of 5 for the
                            // next time the form opens.
                            if (mode == "rate") rating = 5
                            onNotice("操作已提交")
                        }
                        .onFailure { errorMessage = it.message.toSafeUserMessage("操作失败，请稍后重试") }
                    // Runs after both success and failure, so the buttons and inputs become
                    // enabled again.
                    loading = false
                }
            },
            onDismissRequest = {
                if (loading) return@AppConfirmDialog
                actionMode = null
            },
            confirmEnabled = !loading,
            confirmLoading = loading
        ) {
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(AppSpacing.medium),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                if (mode == "rate") {
                    Text("您对本次服务满意吗？", color = AppColors.textSecondary, style = AppTypography.body)
                    Row(
                        modifier = Modifier.selectableGroup(),
                        horizontalArrangement = Arrangement.spacedBy(AppSpacing.small)
                    ) {
                        // Five radio-role targets share one selectable group. A star is gold when
                        // its value is at or below the rating: with rating 3, stars 1 to 3 are
                        // gold and stars 4 and 5 use the outline color.
                        for (value in 1..5) {
                            Box(
                                modifier = Modifier
                                    .size(AppSizes.buttonMinHeight)
                                    .clip(AppShapes.circle)
                                    .selectable(
                                        selected = rating == value,
                                        enabled = !loading,
                                        role = Role.RadioButton,
                                        onClick = { rating = value }
                                    )
                                    .semantics { contentDescription = "$value 星" },
                                contentAlignment = Alignment.Center
                            ) {
                                // The image has no description because the surrounding Box already
                                // announces "$value 星".
                                Image(
                                    painter = painterResource(Res.drawable.figma_product_review_star_vector),
                                    contentDescription = null,
                                    modifier = Modifier.size(AppSizes.icon),
                                    colorFilter = ColorFilter.tint(
                                        if (value <= rating) AppColors.actionGold else AppColors.outline
                                    )
                                )
                            }
                        }
                    }
                    // rating only takes values 1 to 5, so the else branch covers 5, the default.
                    Text(
                        when (rating) {
                            1 -> "非常不满意"
                            2 -> "不满意"
                            3 -> "一般"
                            4 -> "满意"
                            else -> "非常满意"
                        },
                        color = AppColors.textGold,
                        style = AppTypography.body
                    )
                    OutlinedTextField(
                        value = comment,
                        onValueChange = { comment = it.take(1000) },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !loading,
                        textStyle = AppTypography.body,
                        placeholder = { Text("请输入评价内容") },
                        maxLines = 5,
                        minLines = 3,
                        shape = AppShapes.input,
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedContainerColor = AppColors.surfaceMuted,
                            unfocusedContainerColor = AppColors.surfaceMuted,
                            cursorColor = AppColors.textPrimary,
                            focusedBorderColor = AppColors.actionGold,
                            unfocusedBorderColor = AppColors.borderStrong
                        )
                    )
                    Text("提交后不可修改", color = AppColors.textHint, style = AppTypography.hint)
                }
                // The error line shows in both modes, below the rating form or under the reopen
                // text.
                errorMessage?.let { Text(it, color = AppColors.error, style = AppTypography.hint) }
            }
        }
    }
}

/**
 * Takes a nullable controller so the hours row can still show without a session. The row is hidden
 * only when hours is blank and there is no owned session.
 */
@Composable
fun ImsConsultationInfo(controller: ImsSessionController?, hours: String) {
    val stateFlow: StateFlow<ImsSessionState>? = controller?.state
    val value = stateFlow?.collectAsState()?.value
    if (hours.isBlank() && (value == null || !value.owned)) return
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(AppColors.surface)
            .padding(horizontal = AppSpacing.pageHorizontal, vertical = AppSpacing.compact),
        horizontalArrangement = Arrangement.spacedBy(AppSpacing.small),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            if (value?.status == "closed") "" else hours,
            modifier = Modifier.weight(1f),
            color = AppColors.textSecondary,
            style = AppTypography.hint
        )
        if (value != null && value.owned) {
            // closing takes priority over status. Any status other than active, waiting or closed
            // shows the syncing label.
            val label = when {
                value.closing -> "正在结束咨询…"
                value.status == "active" -> "客服接待中"
                value.status == "waiting" -> "排队中 · 第 ${value.queuePosition} 位"
                value.status == "closed" -> "接待已结束"
                else -> "正在同步"
            }
            Text(
                label,
                color = if (value.status == "active" && !value.closing) AppColors.success else AppColors.textSecondary,
                style = AppTypography.hint
            )
        }
    }
}

/**
 * Row action that ends an owned session after a confirm dialog. It stays visible while the session
 * is closing, and clicks are ignored while a request is running.
 */
@Composable
fun ImsEndConsultationAction(controller: ImsSessionController?) {
    if (controller == null) return
    val state by controller.state.collectAsState()
    val scope = rememberCoroutineScope()
    var confirmSnapshot by remember(controller) { mutableStateOf(controller.state.value) }
    var confirming by remember(controller) { mutableStateOf(false) }
    var loading by remember(controller) { mutableStateOf(false) }
    var errorMessage by remember(controller) { mutableStateOf<String?>(null) }
    if (!state.owned || state.status == "closed") return
    Box(
        modifier = Modifier
            .fillMaxHeight()
            .clickable(enabled = !loading, role = Role.Button) {
                errorMessage = null
                confirmSnapshot = state
                confirming = true
            },
        contentAlignment = Alignment.Center
    ) {
        Text(
            "结束咨询",
            color = AppColors.error,
            style = AppTypography.body.copy(lineHeight = AppTypography.pageTitle.lineHeight),
            maxLines = 1
        )
    }
    if (confirming) {
        AppConfirmDialog(
            title = "结束咨询",
            message = "确认结束本次咨询？历史消息将保留。",
            confirmText = "确认结束",
            onConfirm = {
                if (loading) return@AppConfirmDialog
                errorMessage = null
                loading = true
                scope.launch {
                    // Success closes the dialog. On failure the dialog stays open and its content
                    // becomes the error text, and loading is cleared after either outcome.
                    runCatching { controller.close() }
                        .onSuccess { confirming = false }
                        .onFailure { errorMessage = it.message.toSafeUserMessage("结束失败") }
                    loading = false
                }
            },
            onDismissRequest = {
                if (loading) return@AppConfirmDialog
                confirming = false
            },
            confirmLoading = loading,
            content = if (errorMessage != null) {
                { Text(errorMessage ?: "", color = AppColors.error, style = AppTypography.hint) }
            } else {
                null
            }
        )
    }
}

/**
 * Pill-shaped button used by the consultation actions. A disabled button is drawn at 45% opacity
 * and ignores clicks. A primary button has a gold fill and gold border; otherwise it uses the
 * surface color with a strong border.
 */
@Composable
private fun SessionAction(
    text: String,
    primary: Boolean = false,
    enabled: Boolean = true,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    // clip comes before clickable, so the ripple stays inside the pill. padding comes after
    // clickable, so the whole pill, padding included, responds to taps.
    Box(
        modifier = modifier
            .heightIn(min = AppSizes.buttonMinHeight)
            .alpha(if (enabled) 1f else 0.45f)
            .clip(AppShapes.pill)
            .background(if (primary) AppColors.actionGold else AppColors.surface, AppShapes.pill)
            .border(AppBorders.hairline, if (primary) AppColors.actionGold else AppColors.borderStrong, AppShapes.pill)
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .padding(horizontal = AppSpacing.medium, vertical = AppSpacing.small),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text,
            color = AppColors.textBody,
            style = AppTypography.body,
            textAlign = TextAlign.Center
        )
    }
}
