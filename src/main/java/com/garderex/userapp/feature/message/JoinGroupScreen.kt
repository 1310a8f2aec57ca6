/*
 * Renders the join-group request page, which lets the user read a group's summary, enter a reason
 * and submit a request to join. The screen collects the view model's uiState to choose between a
 * spinner, a retry error view and the form. It collects the view model's effect flow into local
 * flags that open dialogs: an acknowledgement notice, a confirmation that the request was sent,
 * and a public-profile preview. User input goes back to the view model only as JoinGroupEvent
 * values. Focus and keyboard-inset state are kept in the screen so the reason card can be scrolled
 * above the keyboard.
 */
package com.garderex.userapp.feature.message

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import coil3.compose.AsyncImage
import com.garderex.userapp.core.ui.AppConfirmDialog
import com.garderex.userapp.core.ui.AppPageSystemBars
import com.garderex.userapp.core.ui.AppPageScaffold
import com.garderex.userapp.core.ui.AppSubmitButton
import com.garderex.userapp.core.ui.AppTopBarDefaults
import com.garderex.userapp.core.ui.CommonStatusContent
import com.garderex.userapp.core.ui.CommonStatusType
import com.garderex.userapp.core.ui.theme.AppBorders
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppShapes
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography
import com.garderex.userapp.domain.model.GroupChat
import com.garderex.userapp.navigation.AppRoutes

/**
 * Page-local palette; most entries alias shared theme colors so this screen's styling can be
 * adjusted in one place.
 */
private val JoinPageBackground = AppColors.background
private val JoinCardBackground = Color.White
private val JoinTextDark = AppColors.textPrimary
private val JoinTextMedium = AppColors.textSecondary
private val JoinTextHint = AppColors.textHint
private val JoinPlaceholder = Color(0xFFA6A6A6)
private val JoinGold = AppColors.actionGold
private val JoinGoldPressed = Color(0xFFE6C44E)

/**
 * Entry composable. onBack leaves the page; it is called directly, from the submitted dialog, or
 * after confirming that unsaved input will be discarded.
 */
@Composable
fun JoinGroupScreen(
    viewModel: JoinGroupViewModel,
    onBack: () -> Unit = {}
) {
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    val group = state.group
    // Dialog flags live in the composition rather than in uiState, so they are lost if the
    // composable leaves the composition.
    val toastMessage = remember { mutableStateOf<String?>(null) }
    val submitted = remember { mutableStateOf(false) }

    // Keyed on viewModel, so an open preview is reset when a different view model instance is
    // passed in.
    val publicPreview = remember(viewModel) { mutableStateOf<GroupChat?>(null) }
    val showDiscardDialog = remember { mutableStateOf(false) }
    val reasonFocused = remember { mutableStateOf(false) }
    val reasonBringIntoView = remember { BringIntoViewRequester() }
    val ime = WindowInsets.ime
    // Keyboard height in pixels, read on every recomposition. It is 0 while the keyboard is
    // hidden, and a change restarts the bring-into-view effect below.
    val imeBottom = ime.getBottom(LocalDensity.current)

    // A single collector per view model handles one-shot effects, and each effect sets the local
    // state that shows its dialog.
    LaunchedEffect(viewModel) {
        viewModel.effect.collect { effect ->
            when (effect) {
                is JoinGroupEffect.ShowMessage -> toastMessage.value = effect.message
                // Only sets the flag. The success dialog then calls onBack when it is confirmed or
                // dismissed, so submitting always ends by leaving the page.
                JoinGroupEffect.Submitted -> submitted.value = true
                is JoinGroupEffect.PublicPreview -> publicPreview.value = effect.group
            }
        }
    }
    // Keep the reason field visible above the keyboard while it has focus.
    LaunchedEffect(reasonFocused.value, imeBottom) {
        // Requires both focus and a visible keyboard. Focusing while the keyboard is still
        // animating in does nothing at first, and the effect runs again once imeBottom rises above
        // 0.
        if (reasonFocused.value && imeBottom > 0) {
            reasonBringIntoView.bringIntoView()
        }
    }

    // imePadding shrinks the page by the keyboard height, so the scrolling content has room to
    // move the reason card above it. The back action asks for confirmation only when uiState
    // reports unsaved changes.
    AppPageScaffold(
        title = "申请加入",
        pagePath = AppRoutes.joinGroup(viewModel.chatCode),
        modifier = Modifier
            .fillMaxSize()
            .imePadding()
            .testTag("join_group_screen"),
        onBack = {
            if (state.hasUnsavedChanges) showDiscardDialog.value = true else onBack()
        },
        containerColor = JoinPageBackground,
        colors = AppTopBarDefaults.colors(
            containerColor = JoinPageBackground,
            titleColor = JoinTextDark,
            navigationIconColor = Color(0xFF333333)
        ),
        topBarLayout = AppTopBarDefaults.standard44(
            titleFontSize = AppTypography.pageTitle.fontSize,
            titleLineHeight = AppTypography.pageTitle.lineHeight,
            titleFontWeight = FontWeight.Medium
        ),
        contentWindowInsets = WindowInsets(0, 0, 0, 0),
        maxContentWidth = 390.dp,
        systemBars = AppPageSystemBars(
            statusBarColor = JoinPageBackground,
            navigationBarColor = JoinPageBackground,
            minStatusBarHeight = 44.dp,
            minNavigationBarHeight = 25.dp
        )
    ) { innerPadding ->
        if (state.loading || state.submitting) {
            // Loading and submitting take priority over the error and the form, so the form is
            // hidden while a request is in flight.
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center
            ) {
                CircularProgressIndicator(
                    modifier = Modifier.size(28.dp),
                    color = JoinGold,
                    strokeWidth = AppBorders.progress
                )
            }
        } else if (state.errorMessage != null) {
            // Retry sends an event and does not reload locally; the view model is expected to set
            // loading again.
            CommonStatusContent(
                type = CommonStatusType.LOAD_FAILED,
                modifier = Modifier.fillMaxSize(),
                description = state.errorMessage,
                actionLabel = "重新加载",
                onAction = { viewModel.sendEvent(JoinGroupEvent.Retry) }
            )
        } else if (group != null) {
            // Shown only when no error is set and a group exists. If all three conditions are
            // false, the scaffold body stays empty.
            JoinGroupContent(
                chat = group,
                reason = state.reason,
                reasonBringIntoView = reasonBringIntoView,
                onReasonFocusChanged = { reasonFocused.value = it },
                onReasonChanged = { viewModel.sendEvent(JoinGroupEvent.ReasonChanged(it)) },
                onAvatarClick = { viewModel.sendEvent(JoinGroupEvent.OpenPublicPreview) },
                onSubmit = { viewModel.sendEvent(JoinGroupEvent.Submit) }
            )
        }
    }

    // The dialog closes by clearing the message, and any later Toast effect opens it again with
    // new text.
    toastMessage.value?.let { message ->
        AppConfirmDialog(
            title = "提示",
            message = message,
            confirmText = "知道了",
            onConfirm = { toastMessage.value = null },
            onDismissRequest = { toastMessage.value = null }
        )
    }

    if (submitted.value) {
        AppConfirmDialog(
            title = "申请已提交",
            message = "等待群主或管理员审核",
            confirmText = "知道了",
            onConfirm = onBack,
            onDismissRequest = onBack
        )
    }

    // Reuses GroupSummary in expanded mode, so the avatar is not clickable and the name and
    // introduction are not truncated.
    publicPreview.value?.let { previewChat ->
        AppConfirmDialog(
            title = "群公开资料",
            confirmText = "关闭",
            onConfirm = { publicPreview.value = null },
            onDismissRequest = { publicPreview.value = null },
            modifier = Modifier.testTag("join_group_public_preview")
        ) {
            // The callback is a no-op because expandContent disables the click anyway.
            GroupSummary(
                chat = previewChat,
                onAvatarClick = {},
                expandContent = true
            )
        }
    }

    // Confirm leaves through onBack without clearing the flag. Dismiss and an outside tap only
    // hide the dialog, so editing can continue.
    if (showDiscardDialog.value) {
        AppConfirmDialog(
            title = "放弃入群申请？",
            message = "当前填写的申请理由将不会保存。",
            confirmText = "放弃",
            onConfirm = onBack,
            onDismiss = { showDiscardDialog.value = false },
            dismissText = "继续编辑",
            onDismissRequest = { showDiscardDialog.value = false }
        )
    }
}

/**
 * Stateless form layout. All values arrive as parameters and all changes leave through callbacks.
 */
@Composable
private fun JoinGroupContent(
    chat: GroupChat,
    reason: String,
    reasonBringIntoView: BringIntoViewRequester,
    onReasonFocusChanged: (Boolean) -> Unit,
    onReasonChanged: (String) -> Unit,
    onAvatarClick: () -> Unit,
    onSubmit: () -> Unit
) {
    // The whole form scrolls, which lets bringIntoView move the reason card when imePadding
    // shortens the available height.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Spacer(modifier = Modifier.height(AppSpacing.section))
        GroupSummary(chat = chat, onAvatarClick = onAvatarClick)
        Spacer(modifier = Modifier.height(AppSpacing.spacious))
        // The requester is attached to the card's modifier, so bringIntoView shows the whole card,
        // counter included, and not just the caret.
        JoinReasonCard(
            reason = reason,
            onReasonChanged = onReasonChanged,
            onFocusChanged = onReasonFocusChanged,
            modifier = Modifier.bringIntoViewRequester(reasonBringIntoView)
        )
        Text(
            text = "提交后请等待群主审核",
            color = JoinPlaceholder,
            style = AppTypography.hint,
            modifier = Modifier.padding(top = AppSpacing.section)
        )
        // Placed last with bottom padding so that, once scrolled, it clears the bottom inset.
        JoinSubmitButton(
            onSubmit = onSubmit,
            modifier = Modifier.padding(top = AppSpacing.section, bottom = AppSpacing.section)
        )
    }
}

/**
 * Group header. expandContent switches between the compact form header and the full preview:
 * clickability, test tag, line limits, horizontal padding and the empty-introduction text all
 * depend on it.
 */
@Composable
private fun GroupSummary(
    chat: GroupChat,
    onAvatarClick: () -> Unit,
    expandContent: Boolean = false
) {
    Column(
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top
    ) {
        // Shadow comes before clip so the shadow is drawn outside the circle rather than being
        // clipped away. The test tag is set only in compact mode so tests find a single avatar.
        Box(
            modifier = Modifier
                .size(80.dp)
                .shadow(elevation = 5.dp, shape = AppShapes.circle)
                .clip(AppShapes.circle)
                .background(Color(0xFFFFF8E0))
                .clickable(enabled = !expandContent, onClick = onAvatarClick)
                .then(if (expandContent) Modifier else Modifier.testTag("join_group_avatar")),
            contentAlignment = Alignment.Center
        ) {
            // A null or blank URL falls back to a text initial instead of an image.
            if (chat.avatarUrl.isNullOrBlank()) {
                // Takes the first character of the trimmed name. For example " Alpha " gives "A".
                // A blank name trims to empty, firstOrNull returns null, orEmpty gives "", and
                // ifBlank then supplies the fallback character.
                Text(
                    text = chat.name.trim().firstOrNull()?.toString().orEmpty().ifBlank { "群" },
                    color = AppColors.textGold,
                    style = AppTypography.largeAmount,
                    fontWeight = FontWeight.Bold
                )
            } else {
                AsyncImage(
                    model = chat.avatarUrl,
                    contentDescription = chat.name,
                    contentScale = ContentScale.Crop,
                    modifier = Modifier.fillMaxSize()
                )
            }
        }
        // A blank name shows a fallback title. In compact mode it is limited to one line with
        // 45.dp side margins and ends with an ellipsis.
        Text(
            text = chat.name.ifBlank { "群聊" },
            color = JoinTextDark,
            style = AppTypography.pageTitle,
            fontWeight = FontWeight.Bold,
            maxLines = if (expandContent) Int.MAX_VALUE else 1,
            overflow = TextOverflow.Ellipsis,
            textAlign = TextAlign.Center,
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = AppSpacing.medium)
                .padding(horizontal = if (expandContent) AppSpacing.small else 45.dp)
        )
        Text(
            text = "${chat.memberCount}人",
            color = JoinTextHint,
            style = AppTypography.hint,
            modifier = Modifier.padding(top = AppSpacing.tiny)
        )
        // An empty introduction shows a placeholder only in expanded mode. In compact mode it
        // stays an empty string, and heightIn keeps an 18.dp row so the card below does not jump.
        Text(
            text = chat.introduction.ifBlank { if (expandContent) "暂无群简介" else "" },
            color = JoinTextMedium,
            style = AppTypography.body,
            maxLines = if (expandContent) Int.MAX_VALUE else 2,
            overflow = TextOverflow.Ellipsis,
            textAlign = TextAlign.Center,
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = AppSpacing.small)
                .padding(horizontal = if (expandContent) AppSpacing.small else 45.dp)
                .heightIn(min = 18.dp)
        )
    }
}

/**
 * Fixed-height card holding the reason input. Text and focus changes are only forwarded, and the
 * caller owns the value.
 */
@Composable
private fun JoinReasonCard(
    reason: String,
    onReasonChanged: (String) -> Unit,
    onFocusChanged: (Boolean) -> Unit,
    modifier: Modifier = Modifier
) {
    // The first padding acts as an outer margin because it comes before fillMaxWidth and
    // background. The last padding is inner spacing inside the white clipped card.
    Column(
        modifier = modifier
            .padding(horizontal = AppSpacing.large)
            .fillMaxWidth()
            .height(137.dp)
            .clip(AppShapes.largeCard)
            .background(JoinCardBackground)
            .padding(AppSpacing.large),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = "申请理由",
            color = JoinTextDark,
            style = AppTypography.body,
            fontWeight = FontWeight.Medium
        )
        Spacer(modifier = Modifier.height(AppSpacing.medium))
        // Fixed 75.dp input area. Its bottom-end corner is shared with the length counter.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(75.dp)
                .clip(AppShapes.card)
                .background(JoinPageBackground),
            contentAlignment = Alignment.TopStart
        ) {
            // The larger bottom padding keeps the text from running under the counter drawn at
            // BottomEnd of the same Box. Focus changes report isFocused upward to drive the
            // keyboard scroll.
            BasicTextField(
                value = reason,
                onValueChange = onReasonChanged,
                textStyle = AppTypography.body.copy(
                    color = JoinTextDark,
                    fontWeight = FontWeight.Normal
                ),
                maxLines = 2,
                cursorBrush = SolidColor(JoinGold),
                modifier = Modifier
                    .fillMaxSize()
                    .padding(
                        start = AppSpacing.medium,
                        top = AppSpacing.medium,
                        end = AppSpacing.medium,
                        bottom = AppSpacing.section
                    )
                    .onFocusChanged { onFocusChanged(it.isFocused) }
                    .testTag("join_group_reason"),
                decorationBox = { innerTextField ->
                    Box(contentAlignment = Alignment.TopStart) {
                        // The placeholder is drawn only while the value is empty, and it sits
                        // beneath the real text field in the same Box so the caret stays usable.
                        if (reason.isEmpty()) {
                            Text(
                                text = "请输入申请理由，方便群主审核",
                                color = JoinPlaceholder,
                                maxLines = 1,
                                style = AppTypography.body
                            )
                        }
                        // It must always be called, or the field would have no editable text or
                        // cursor.
                        innerTextField()
                    }
                }
            )
            // Shows reason.length against 50, counted in UTF-16 chars, and is recomputed from the
            // reason parameter on each recomposition.
            Text(
                text = "${reason.length}/50",
                color = JoinPlaceholder,
                style = AppTypography.body,
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(end = AppSpacing.medium, bottom = AppSpacing.small)
            )
        }
    }
}

/**
 * Wraps the shared submit button with this page's side margin and a test tag.
 */
@Composable
private fun JoinSubmitButton(
    onSubmit: () -> Unit,
    modifier: Modifier = Modifier
) {
    AppSubmitButton(
        text = "提交申请",
        onClick = onSubmit,
        modifier = modifier
            .padding(horizontal = AppSpacing.large)
            .testTag("join_group_submit")
    )
}
