/*
 * Renders one chat screen for private, group and customer-service conversations. It collects the
 * ViewModel's UI state and, when a session exists, the IMS session state, then builds a scaffold
 * with a top bar, a composer and a message list. Toasts, media previews, an order picker and
 * confirm dialogs are layered on top. User actions go to the ViewModel as ChatEvent values through
 * sendEvent. One-shot ChatEffect values are collected here to navigate or show a toast. The pure
 * helpers above turn inset and panel values into the list index and the flag that the scroll
 * effects use to keep the newest message in view.
 */
package com.garderex.userapp.feature.message

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.exclude
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.union
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import coil3.compose.AsyncImage
import com.garderex.userapp.core.im.ImMessage
import com.garderex.userapp.core.im.ImMessageStatus
import com.garderex.userapp.core.im.ImMessageType
import com.garderex.userapp.core.im.ImScene
import com.garderex.userapp.core.im.ImTarget
import com.garderex.userapp.core.im.canRetry
import com.garderex.userapp.core.im.ims.ImsSessionState
import com.garderex.userapp.core.im.normalizeImUserId
import com.garderex.userapp.core.platform.AudioPlayback
import com.garderex.userapp.core.platform.NetworkVideoPlayer
import com.garderex.userapp.core.ui.AppConfirmDialog
import com.garderex.userapp.core.ui.AppPageScaffold
import com.garderex.userapp.core.ui.AppPageSystemBars
import com.garderex.userapp.core.ui.AppTip
import com.garderex.userapp.core.ui.AppTopBarDefaults
import com.garderex.userapp.core.ui.dismissKeyboardOnOutsideTap
import com.garderex.userapp.core.ui.emoji.BeiXiaoBaoEmoji
import com.garderex.userapp.core.ui.emoji.EmojiPanel
import com.garderex.userapp.core.ui.emoji.EmojiPanelDefaults
import com.garderex.userapp.core.ui.emoji.beiXiaoBaoEmojiDrawable
import com.garderex.userapp.core.ui.theme.AppBorders
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppShapes
import com.garderex.userapp.core.ui.theme.AppSizes
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography
import com.garderex.userapp.core.util.AppLog
import com.garderex.userapp.core.util.currentTimeMillis
import com.garderex.userapp.domain.model.canReportOrBlockUser
import com.garderex.userapp.navigation.AppRoutes
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.painterResource
import userapp.shared.generated.resources.Res
import userapp.shared.generated.resources.audio
import userapp.shared.generated.resources.customer_recycle
import userapp.shared.generated.resources.customer_team
import userapp.shared.generated.resources.customer_tech
import userapp.shared.generated.resources.emoji
import userapp.shared.generated.resources.figma_chat_menu_vector
import userapp.shared.generated.resources.figma_group_chat_plus_vector
import userapp.shared.generated.resources.figma_image_source_gallery_vector
import userapp.shared.generated.resources.figma_message_group_vector
import userapp.shared.generated.resources.figma_mine_order_vector
import userapp.shared.generated.resources.figma_mine_profile_video_vector
import userapp.shared.generated.resources.jianpan
import userapp.shared.generated.resources.side_icon_order

/**
 * 300_000 milliseconds is five minutes.
 */
private const val ChatMessageMergeWindowMs = 300_000L

/**
 * File-private aliases that pin the chat palette to theme colors, so the composables share one set
 * of values.
 */
private val ChatPageBg = AppColors.background

private val ChatTextDark = AppColors.textBody

internal val ChatTextHint = AppColors.textHint

private val ChatGold = AppColors.actionGold

private val ChatDivider = AppColors.divider

private val ChatOtherBubble = Color.White

private val ChatOwnerBackground = Color(0xFFFFF9E8)

private val ChatOwnerText = AppColors.textGold

/**
 * Both durations are in milliseconds.
 */
private const val ComposerResizeAnimationMs = 200

private const val ComposerPanelFadeAnimationMs = 140

/**
 * 键盘内容高度：IME 底部高度扣除导航栏高度，不小于 0。
 */
fun keyboardContentHeightPx(imeBottomPx: Int, navigationBarBottomPx: Int): Int =
    (imeBottomPx - navigationBarBottomPx).coerceAtLeast(0)

/**
 * 输入区底部预留高度：取键盘与面板中较高的一侧。
 */
fun composerReservedAreaHeightPx(keyboardHeightPx: Int, panelHeightPx: Int): Int =
    maxOf(keyboardHeightPx, panelHeightPx)

/**
 * 最新一条消息在 LazyList 中的下标，leadingItemCount 为消息前的额外 item 数。
 */
fun latestMessageLazyListIndex(messageCount: Int, leadingItemCount: Int = 0): Int =
    (messageCount - 1 + leadingItemCount).coerceAtLeast(0)

/**
 * 有消息且键盘弹出或面板展开时，需要让最新消息保持可见。
 */
fun shouldKeepLatestMessageVisible(
    keyboardContentHeightPx: Int,
    panel: ChatComposerPanel,
    messageCount: Int,
): Boolean = messageCount > 0 && (keyboardContentHeightPx > 0 || panel != ChatComposerPanel.NONE)

/**
 * Every callback defaults to a no-op except onGroupUnavailable, which defaults to onBack, so an
 * unavailable target leaves the screen unless the caller overrides it.
 */
@Composable
fun PrivateChatScreen(
    viewModel: ChatViewModel,
    onBack: () -> Unit = {},
    onSettings: () -> Unit = {},
    onOpenGroup: (String, String) -> Unit = { _, _ -> },
    onGroupUnavailable: () -> Unit = onBack,
    onNavigateBusiness: (String) -> Unit = {},
    onUserClick: (Long) -> Unit = {},
) {
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    // This is null when the ViewModel has no IMS session, and then consultationInputNotice is null
    // too, so input is never blocked by it.
    val imsState = viewModel.imsSession?.state?.collectAsStateWithLifecycle()
    // A non-null notice is passed to the composer and triggers the dismissal effect below.
    val consultationInputNotice = imsState?.value?.inputBlockedNotice()
    val listState = rememberLazyListState()
    val toastState = remember { mutableStateOf<String?>(null) }
    var toast by toastState
    var mediaPreview by remember { mutableStateOf<String?>(null) }
    var videoPreview by remember { mutableStateOf<String?>(null) }
    // Keyed on the current user id, so the order picker resets to closed whenever the signed-in
    // user changes or becomes null.
    val showCustomerOrdersState = remember(state.currentUser?.id) { mutableStateOf(false) }
    var showCustomerOrders by showCustomerOrdersState
    var reportTarget by remember { mutableStateOf<ImMessage?>(null) }
    var joinTarget by remember { mutableStateOf<ImMessage?>(null) }
    val focusManager = LocalFocusManager.current
    val keyboardController = LocalSoftwareKeyboardController.current
    val density = LocalDensity.current
    // This is recomputed on every recomposition as insets change. For example, an IME bottom of
    // 900 px with a 48 px navigation bar gives 852 px, which keeps the latest message visible if
    // there are any messages. With the keyboard hidden, 0 − 48 is coerced to 0, and only an open
    // panel keeps the flag true.
    val shouldKeepLatestMessageVisible = shouldKeepLatestMessageVisible(
        keyboardContentHeightPx(
            imeBottomPx = WindowInsets.ime.getBottom(density),
            navigationBarBottomPx = WindowInsets.navigationBars.getBottom(density),
        ),
        state.composerPanel,
        state.messages.size,
    )
    // Forcing clearFocus releases focus even if the focused field would refuse it. Closing the
    // panel collapses the reserved area as well, so both the keyboard and the panel go away
    // together. The notice effect and the list content share this lambda.
    val dismissKeyboard = {
        focusManager.clearFocus(force = true)
        keyboardController?.hide()
        viewModel.sendEvent(ChatEvent.CloseComposerPanel)
    }
    // 输入被禁用时收起键盘与面板，并关闭订单选择。
    LaunchedEffect(consultationInputNotice) {
        // The effect restarts only when the notice value changes, so each new notice dismisses
        // input once. A return to null reopens nothing.
        if (consultationInputNotice != null) {
            dismissKeyboard()
            showCustomerOrders = false
        }
    }

    // 进入页面时上报可见，离开页面时上报不可见。
    DisposableEffect(viewModel) {
        // Keyed on viewModel, so a new instance first disposes the old block, which reports false,
        // before reporting true.
        viewModel.sendEvent(ChatEvent.ScreenVisibilityChanged(true))
        onDispose { viewModel.sendEvent(ChatEvent.ScreenVisibilityChanged(false)) }
    }
    // Restarting on a user-id change cancels the running collection and starts a new one.
    LaunchedEffect(viewModel, state.currentUser?.id) {
        viewModel.effect.collect(ChatEffectCollector(onOpenGroup, onGroupUnavailable, toastState))
    }
    // A new toast text restarts this effect and cancels the pending delay, so each message stays
    // for the full 1800 ms. Assigning an equal string is not a state change, so it does not extend
    // the timer.
    LaunchedEffect(toast) {
        if (toast != null) {
            delay(1800)
            toast = null
        }
    }
    // Keyed on loading and the newest message id, so this runs when a message is appended or
    // loading flips, but not when older messages change.
    LaunchedEffect(state.loading, state.messages.lastOrNull()?.messageId) {
        AppLog.d(
            "ChatUI",
            "observed messages=${state.messages.size} latestMessageId=${state.messages.lastOrNull()?.messageId.orEmpty()}",
        )
        // With no messages there is nothing to scroll to. latestMessageLazyListIndex would coerce
        // to 0 anyway.
        if (state.messages.isEmpty()) return@LaunchedEffect
        // In customer service one extra item precedes the messages. For example, 10 messages give
        // 10 − 1 + 1 = 10. A private or group chat gives 9.
        val latestIndex = latestMessageLazyListIndex(
            messageCount = state.messages.size,
            leadingItemCount = if (state.target.scene == ImScene.CUSTOMER_SERVICE) 1 else 0,
        )
        // 等列表 item 数量覆盖到最新消息后再滚动到末尾。
        snapshotFlow { listState.layoutInfo.totalItemsCount }
            .first { it > latestIndex }
        // This runs only after the layout reports more items than the index, for example at least
        // 11 for index 10. Scrolling earlier would target an item that is not laid out yet.
        listState.scrollToItem(latestIndex)
    }
    // The index is captured when the effect launches, and the effect restarts when the panel
    // changes. Newly arrived messages are handled by the effect above.
    LaunchedEffect(shouldKeepLatestMessageVisible, state.composerPanel) {
        if (!shouldKeepLatestMessageVisible) return@LaunchedEffect
        // The collection never completes on its own. It runs until a key change cancels it, and
        // distinctUntilChanged skips a re-scroll when the height is unchanged.
        val latestIndex = latestMessageLazyListIndex(
            messageCount = state.messages.size,
            leadingItemCount = if (state.target.scene == ImScene.CUSTOMER_SERVICE) 1 else 0,
        )
        // 视口高度变化时重新贴到最新消息。
        snapshotFlow { listState.layoutInfo.viewportSize.height }
            .distinctUntilChanged()
            .collect { _ -> listState.scrollToItem(latestIndex) }
    }

    // The root already pads for the navigation bar. That is why the keyboard height subtracts the
    // navigation bar, so the overlapping part is not counted twice.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(AppColors.surface)
            .navigationBarsPadding(),
    ) {
        // The when covers every ImScene, so adding a scene forces a new branch here.
        val route = when (state.target.scene) {
            // A non-numeric private target id becomes 0L, and a missing avatar becomes an empty
            // string.
            ImScene.PRIVATE -> AppRoutes.privateChat(
                state.target.id.toLongOrNull() ?: 0L,
                state.target.name,
                state.target.avatarUrl ?: "",
            )
            ImScene.GROUP -> AppRoutes.groupChat(
                state.target.id,
                state.target.name,
                state.target.avatarUrl ?: "",
            )
            ImScene.CUSTOMER_SERVICE -> AppRoutes.customerChat(state.target.id, state.target.name)
        }
        // Customer service uses larger top-bar metrics and a heavier title, has no divider and no
        // maximum content width. Standard chats cap content at 390 dp.
        val isStandardChat = state.target.scene != ImScene.CUSTOMER_SERVICE
        val title = chatScreenTitle(state.target, state.groupName, state.groupMemberCount)
        val fallbackAvatar = customerServiceFallbackAvatar(state.target)
        // A group chat gets a menu icon that calls onSettings. Customer service gets its own
        // actions, but only when a user is signed in. A private chat gets no actions.
        val topBarActions: (@Composable RowScope.() -> Unit)? =
            if (state.target.scene == ImScene.GROUP) {
                {
                    Image(
                        painter = painterResource(Res.drawable.figma_chat_menu_vector),
                        contentDescription = "更多",
                        modifier = Modifier
                            .size(24.dp)
                            .testTag("chat_more")
                            .noRippleClickable(onSettings),
                    )
                }
            } else if (state.target.scene == ImScene.CUSTOMER_SERVICE && state.currentUser != null) {
                {
                    endConsultationAction(viewModel, state)
                }
            } else {
                null
            }

        // Content insets are zeroed so the scaffold adds no inset padding on top of the root's
        // navigation-bar padding. A tap outside the input closes the composer panel. The composer
        // and the list both send events straight to the ViewModel and set the local preview,
        // report, join and toast state through lambdas.
        AppPageScaffold(
            title,
            route,
            Modifier
                .fillMaxSize()
                .testTag("chat_screen")
                .dismissKeyboardOnOutsideTap { viewModel.sendEvent(ChatEvent.CloseComposerPanel) },
            onBack,
            AppTopBarDefaults.colors(Color.White, ChatTextDark, ChatTextDark),
            containerColor = ChatPageBg,
            rightContent = topBarActions,
            topBarLayout = AppTopBarDefaults.custom(
                if (isStandardChat) 44.dp else 48.dp,
                AppSpacing.none,
                if (isStandardChat) 44.dp else 48.dp,
                if (isStandardChat) 44.dp else 88.dp,
                if (isStandardChat) 44.dp else 48.dp,
                24.dp,
                AppTypography.pageTitle.fontSize,
                AppTypography.pageTitle.lineHeight,
                if (isStandardChat) FontWeight.Medium else FontWeight.SemiBold,
                if (isStandardChat) ChatDivider else null,
                if (isStandardChat) 16.dp else 12.dp,
            ),
            bottomBar = {
                composerContent(
                    viewModel,
                    consultationInputNotice,
                    isStandardChat,
                    onNavigateBusiness,
                    showCustomerOrdersState,
                    state,
                    toastState,
                )
            },
            contentWindowInsets = WindowInsets(0, 0, 0, 0),
            maxContentWidth = if (isStandardChat) 390.dp else null,
            systemBars = AppPageSystemBars(minStatusBarHeight = 44.dp),
        ) { padding ->
            ChatScaffoldContent(
                model = viewModel,
                chatState = state,
                listState = listState,
                paddingValues = padding,
                expanded = isStandardChat,
                fallbackAvatar = fallbackAvatar,
                onDismissKeyboard = dismissKeyboard,
                onUserClick = onUserClick,
                onNavigateBusiness = onNavigateBusiness,
                onPreviewImage = { mediaPreview = it },
                onPreviewVideo = { videoPreview = it },
                onReport = { reportTarget = it },
                onJoinGroup = { joinTarget = it },
                onToast = { toast = it },
            )
        }

        // Overlays are drawn after the scaffold inside the Box, so they stack above it in
        // declaration order. A later overlay covers an earlier one.
        toast?.let { ToastMessage(it) }
        mediaPreview?.let { url ->
            MediaPreviewOverlay({ mediaPreview = null }) {
                AsyncImage(
                    model = url,
                    contentDescription = "图片预览",
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Fit,
                )
            }
        }
        // The picker renders only when both the repository and the session exist.
        if (showCustomerOrders) {
            val customerBusinessRepository = viewModel.customerBusinessRepository
            val imsSession = viewModel.imsSession
            if (customerBusinessRepository != null && imsSession != null) {
                // The trailing lambda clears the flag, which removes the picker.
                CustomerOrderPicker(customerBusinessRepository, imsSession) { showCustomerOrders = false }
            }
        }
        videoPreview?.let { url ->
            MediaPreviewOverlay({ videoPreview = null }) {
                NetworkVideoPlayer(
                    url = url,
                    modifier = Modifier.fillMaxSize(),
                    isPlaying = true,
                    showControls = true,
                    isLooping = false,
                    onPlaybackStateChanged = {},
                    onPlaybackError = { toast = "视频播放失败" },
                    onPlaybackEnded = {},
                )
            }
        }
        // 只有允许举报该发送者时才弹出举报确认。
        val reportableMessage = reportTarget?.takeIf { message ->
            canReportOrBlockUser(
                normalizeImUserId(state.currentUser?.id) ?: 0L,
                normalizeImUserId(message.senderId) ?: 0L,
            )
        }
        // The dialog appears only for a message that passed the canReportOrBlockUser check. Cancel
        // and outside dismiss both just clear the target.
        reportableMessage?.let { message ->
            AppConfirmDialog(
                "举报消息",
                "确定举报这条消息吗？",
                "举报",
                {
                    // The message is captured by let, so clearing reportTarget afterwards does not
                    // affect the event already sent.
                    viewModel.sendEvent(ChatEvent.ReportMessage(message.messageId))
                    reportTarget = null
                },
                { reportTarget = null },
                dismissText = "取消",
                onDismiss = { reportTarget = null },
            )
        }
        // A missing or blank groupName in the payload falls back to a generic group label in the
        // prompt.
        joinTarget?.let { message ->
            val groupName = message.customPayload["groupName"] ?: ""
            AppConfirmDialog(
                "温馨提示",
                "是否加入「${if (groupName.isBlank()) "群聊" else groupName}」？",
                "加入",
                {
                    // Only the accept path sends an event. The decline button and outside dismiss
                    // just clear the target, so no rejection reaches the ViewModel.
                    joinTarget = null
                    viewModel.sendEvent(ChatEvent.AcceptGroupInvite(message.messageId))
                },
                { joinTarget = null },
                dismissText = "拒绝",
                onDismiss = { joinTarget = null },
            )
        }
    }
}

/*
 * Builds two pieces of a private chat screen in Compose: an end-consultation action and the
 * message composer. Both are wrapped in key blocks tied to the view model and the current user's
 * id. The composer shows one of two things. When a closing text is given, it shows a centred
 * notice with closed-consultation actions. Otherwise it shows the full ChatComposer, whose
 * callbacks send ChatEvent values to the view model. The order action either sets a boolean state
 * shared with the caller or passes "order" to a caller-supplied function.
 */

/**
 * These one-line helpers only read or write the value of the MutableState they are given, with no
 * extra logic.
 */
private fun readStringState3(state: MutableState<String>): String = state.value

private fun readStringState2(state: MutableState<String>): String = state.value

private fun readStringState(state: MutableState<String>): String = state.value

private fun messageStateValue1(state: MutableState<ImMessage?>): ImMessage? = state.value

private fun messageStateValue2(state: MutableState<ImMessage?>): ImMessage? = state.value

private fun readBooleanState(state: MutableState<Boolean>): Boolean = state.value

private fun setBooleanState(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

@Composable
private fun endConsultationAction(model: ChatViewModel, state: ChatState) {
    val currentUser = state.currentUser
    // Keying on the model and user id means a change of either drops everything remembered inside
    // and rebuilds the action for the new session.
    key(model, currentUser?.id) {
        ImsEndConsultationAction(model.imsSession)
    }
}

@Composable
private fun composerContent(model: ChatViewModel, consultationInputNotice: String?, isStandardChat: Boolean, onNavigateBusiness: (String) -> Unit, showCustomerOrdersState: MutableState<Boolean>, state: ChatState, toastState: MutableState<String?>) {
    val currentUser = state.currentUser
    // The same key makes the remembered voice session and callbacks start fresh when the user or
    // model changes.
    key(model, currentUser?.id) {
        var session: VoiceRecordingSession? = null
        // The voice session stays null when there is no current user or no IMS session, so
        // ChatComposer then receives null.
        if (currentUser != null) {
            val imsSession = model.imsSession
            session = if (imsSession == null) null else rememberImsVoiceSession(imsSession)
        }
        // A non-null notice selects the closed-consultation layout instead of the composer.
        if (consultationInputNotice != null) {
            Column(
                modifier = Modifier.fillMaxWidth().background(AppColors.surface).padding(horizontal = AppSpacing.pageHorizontal, vertical = AppSpacing.medium),
                verticalArrangement = Arrangement.spacedBy(AppSpacing.small),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // This remember has no keys, so the lambda is built once per key block and passes
                // each chosen string to toastState.
                ImsClosedConsultationActions(model.imsSession, remember<(String) -> Unit> { { toastState.value = it } })
                Text(
                    text = consultationInputNotice,
                    style = AppTypography.hint,
                    color = AppColors.textSecondary,
                    textAlign = TextAlign.Center
                )
            }
        } else {
            // State is collected only when an IMS session exists. Without one, imsSessionState is
            // null.
            val imsSessionState: ImsSessionState? = model.imsSession?.state?.collectAsStateWithLifecycle()?.value
            // The fifth argument is true only for an owned session whose status is not "closed".
            // For example, owned with status "active" gives true, while owned with status "closed"
            // gives false. The callbacks are remembered with model as a key, so they keep their
            // identity across recompositions until the model changes.
            ChatComposer(
                state.input,
                state.target.scene == ImScene.CUSTOMER_SERVICE,
                isStandardChat,
                session,
                imsSessionState != null && imsSessionState.owned && imsSessionState.status != "closed",
                state.composerPanel,
                state.mediaBusy,
                remember<(String) -> Unit>(model) { { model.sendEvent(ChatEvent.InputChanged(it)) } },
                remember<() -> Unit>(model) { { model.sendEvent(ChatEvent.Send) } },
                remember<() -> Unit>(model) { { model.sendEvent(ChatEvent.ToggleEmoji) } },
                remember<() -> Unit>(model) { { model.sendEvent(ChatEvent.ToggleMore) } },
                remember<() -> Unit>(model) { { model.sendEvent(ChatEvent.CloseComposerPanel) } },
                remember<(String) -> Unit>(model) { { model.sendEvent(ChatEvent.EmojiSelected(it)) } },
                remember<(BeiXiaoBaoEmoji) -> Unit>(model) { { model.sendEvent(ChatEvent.BeiXiaoBaoEmojiSelected(it)) } },
                remember<() -> Unit>(model) { { model.sendEvent(ChatEvent.PickImage) } },
                remember<() -> Unit>(model) { { model.sendEvent(ChatEvent.PickVideo) } },
                remember<() -> Unit>(model, showCustomerOrdersState, onNavigateBusiness) {
                    {
                        // Within an IMS session that has a business repository, toggle the in-chat state;
                        // otherwise hand "order" to the caller.
                        if (model.imsSession != null && model.customerBusinessRepository != null) {
                            // This path only ever sets the flag to true. Nothing here sets it back
                            // to false.
                            setBooleanState(showCustomerOrdersState, true)
                        } else {
                            onNavigateBusiness("order")
                        }
                    }
                }
            )
        }
    }
}

/*
 * Renders the body of a private chat screen: a header with consultation info and the session
 * panel, then either a spinner, an empty filler or the message list. ChatScaffoldContent reads the
 * shared ChatState and picks one of those three bodies; when messages exist it wraps
 * ChatListContent in a pull-to-refresh box. Older history can be requested from two places, the
 * pull gesture and the in-list history control, and both run the caller's onLoadOlder before
 * sending ChatEvent.LoadOlder. The five MutableState holders are only passed down to each
 * MessageRow. reportMessage and acceptGroupInvite send their event and then clear the dialog
 * target state.
 */


/**
 * The opt-in is needed because PullToRefreshBox is an experimental Material3 API.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ChatScaffoldContent(
    model: ChatViewModel,
    chatState: ChatState,
    expanded: Boolean,
    listState: LazyListState,
    fallbackAvatar: DrawableResource?,
    onDismissKeyboard: () -> Unit,
    onUserClick: (Long) -> Unit,
    onNavigateBusiness: (String) -> Unit,
    onPreviewImage: (String) -> Unit,
    onPreviewVideo: (String) -> Unit,
    onReport: (ImMessage) -> Unit,
    onJoinGroup: (ImMessage) -> Unit,
    onToast: (String) -> Unit,
    paddingValues: PaddingValues,
) {
    Column(
        modifier = Modifier.fillMaxSize().padding(paddingValues),
    ) {
        // When the model or the current user's id changes, state remembered inside this block is
        // discarded and built again.
        key(model, chatState.currentUser?.id) {
            // With no signed-in user the session is passed as null, so only the fallback hours
            // text is available.
            ImsConsultationInfo(
                controller = if (chatState.currentUser != null) model.imsSession else null,
                hours = chatState.consultationHoursText,
            )
            if (chatState.currentUser != null) {
                ImsSessionPanel(
                    controller = model.imsSession,
                    input = chatState.input,
                )
            }
        }
        // The spinner shows only on a first load; once messages exist, reloads keep the list on
        // screen.
        if (chatState.loading && chatState.messages.isEmpty()) {
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(
                    modifier = Modifier.size(28.dp),
                    color = ChatGold,
                )
            }
        } else if (chatState.messages.isEmpty()) {
            ChatEmptyState(Modifier.fillMaxSize())
        } else {
            // Refresh progress follows loadingOlder only, so a plain load does not show the pull
            // indicator.
            val refreshing = chatState.loadingOlder
            // The lambda is remembered so it keeps the same identity across recompositions and is
            // rebuilt only when model changes.
            val loadOlderOnRefresh = remember(model) {
                {
                    model.sendEvent(ChatEvent.LoadOlder)
                }
            }
            PullToRefreshBox(
                isRefreshing = refreshing,
                onRefresh = loadOlderOnRefresh,
                modifier = Modifier.fillMaxSize(),
            ) {
                ChatListContent(
                    expanded = expanded,
                    listState = listState,
                    chatState = chatState,
                    model = model,
                    fallbackAvatar = fallbackAvatar,
                    onDismissKeyboard = onDismissKeyboard,
                    onUserClick = onUserClick,
                    onNavigateBusiness = onNavigateBusiness,
                    onPreviewImage = onPreviewImage,
                    onPreviewVideo = onPreviewVideo,
                    onReport = onReport,
                    onJoinGroup = onJoinGroup,
                    onToast = onToast,
                )
            }
        }
    }
}

/**
 * The BoxScope receiver lets this be called directly inside PullToRefreshBox's content.
 */
@Composable
private fun BoxScope.ChatListContent(
    expanded: Boolean,
    listState: LazyListState,
    chatState: ChatState,
    model: ChatViewModel,
    fallbackAvatar: DrawableResource?,
    onDismissKeyboard: () -> Unit,
    onUserClick: (Long) -> Unit,
    onNavigateBusiness: (String) -> Unit,
    onPreviewImage: (String) -> Unit,
    onPreviewVideo: (String) -> Unit,
    onReport: (ImMessage) -> Unit,
    onJoinGroup: (ImMessage) -> Unit,
    onToast: (String) -> Unit,
) {
    // In expanded mode the sides and bottom use large padding, the top has none and items have no
    // gaps. The compact layout uses medium sides, small top and bottom, and a small gap between
    // items.
    LazyColumn(
        modifier = Modifier.fillMaxSize().testTag("chat_list"),
        state = listState,
        contentPadding = PaddingValues(
            start = if (expanded) AppSpacing.large else AppSpacing.medium,
            top = if (expanded) AppSpacing.none else AppSpacing.small,
            end = if (expanded) AppSpacing.large else AppSpacing.medium,
            bottom = if (expanded) AppSpacing.large else AppSpacing.small,
        ),
        verticalArrangement = if (expanded) Arrangement.Top else Arrangement.spacedBy(AppSpacing.small),
    ) {
        // The history control appears only in the compact layout; expanded mode relies on the pull
        // gesture alone.
        if (!expanded) {
            item(key = "history") {
                val onLoadOlderClick = remember(model) {
                    {
                        model.sendEvent(ChatEvent.LoadOlder)
                    }
                }
                // The arguments are positional: loading flag, all-loaded flag, then whether any
                // messages exist. When reached from ChatScaffoldContent the list is never empty,
                // so the last flag is true.
                HistoryControl(
                    chatState.loadingOlder,
                    chatState.allHistoryLoaded,
                    chatState.messages.isNotEmpty(),
                    onLoadOlderClick,
                )
            }
        }
        // Keys are messageId, so ids must be unique within the list or LazyColumn rejects them.
        // The row shows either a system notice or a MessageBubble, which may be preceded by a
        // time label; expanded (the reference style) switches spacing, time labels and avatar
        // merging.
        itemsIndexed(items = chatState.messages, key = { _, message -> message.messageId }) { index, message ->
            val isOwn = sameUser(message.senderId, chatState.currentUser?.id)
            val isSystem = expanded && message.type == ImMessageType.SYSTEM
            val sameAsPrevious = index > 0 && shouldMergeChatMessages(chatState.messages[index - 1], message)
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = if (!expanded) 0.dp else if (sameAsPrevious) 4.dp else 16.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                if (isSystem) {
                    ChatSystemMessage(text = message.text)
                } else {
                    if (!expanded && shouldShowTime(chatState.messages, index)) {
                        Text(
                            text = formatChatTime(message.timestamp),
                            modifier = Modifier.fillMaxWidth().padding(bottom = AppSpacing.small),
                            color = ChatTextHint,
                            textAlign = TextAlign.Center,
                            style = AppTypography.assistLabel,
                        )
                    }
                    MessageBubble(
                        message = message,
                        isMine = isOwn,
                        customerStyle = !expanded,
                        showSenderIdentity = !(expanded && sameAsPrevious),
                        showOwnerBadge = chatState.target.scene == ImScene.GROUP &&
                            isGroupOwnerSender(message.senderId, chatState.groupOwnerUserId),
                        avatarUrl = resolveChatMessageAvatarUrl(
                            message = message,
                            isMine = isOwn,
                            currentUserAvatarUrl = chatState.currentUser?.avatarUrl,
                            target = chatState.target,
                            groupMemberAvatarUrls = chatState.groupMemberAvatarUrls,
                        ).orEmpty(),
                        customerServiceFallbackAvatar = fallbackAvatar,
                        onAvatarClick = { normalizeImUserId(message.senderId)?.let(onUserClick) },
                        onRetry = { model.sendEvent(ChatEvent.Retry(message.messageId)) },
                        onOpenImage = onPreviewImage,
                        onOpenVideo = onPreviewVideo,
                        onPlayAudio = { url ->
                            runCatching { AudioPlayback.play(url) }.onFailure { onToast("语音播放失败") }
                        },
                        onMore = { onReport(message) },
                        onInvite = {
                            // For your own invite, acceptance is sent straight to the view model;
                            // anyone else's asks first.
                            if (isOwn) model.sendEvent(ChatEvent.AcceptGroupInvite(message.messageId)) else onJoinGroup(message)
                        },
                        onBusinessShortcut = onNavigateBusiness,
                        onDismissKeyboard = onDismissKeyboard,
                    )
                }
            }
        }
    }
}

// Confirms a report of the message and closes the report dialog.
private fun reportMessage(model: ChatViewModel, message: ImMessage, reportTarget: MutableState<ImMessage?>) {
    // The event carries only the messageId, not the message itself.
    model.sendEvent(ChatEvent.ReportMessage(message.messageId))
    reportTarget.value = null
}

// Accepts the group invite carried by the message and closes the invite dialog.
private fun acceptGroupInvite(model: ChatViewModel, message: ImMessage, inviteTarget: MutableState<ImMessage?>) {
    // Only the messageId goes into the event. Clearing the target afterwards does not affect the
    // message being sent, because it was already passed in as a parameter.
    model.sendEvent(ChatEvent.AcceptGroupInvite(message.messageId))
    inviteTarget.value = null
}

/*
 * Two private chat composables: a centered placeholder for an empty conversation and a tappable
 * label for loading older messages. HistoryControl derives its label from three flags and draws
 * nothing when that label is empty. Its click is passed on to the caller only while no load is
 * running and more history remains.
 */

/**
 * Hint color shared by both composables.
 */

@Composable
private fun ChatEmptyState(modifier: Modifier = Modifier) {
    // Centering only has room to work when the caller's modifier gives the column a size, because
    // the default Modifier wraps the content.
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = "暂无聊天记录",
            color = AppColors.textPrimary,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
            style = AppTypography.pageTitle,
        )
        Spacer(Modifier.height(AppSpacing.compact))
        Text(
            text = "可发送消息开始聊天",
            color = ChatTextHint,
            style = AppTypography.body,
            textAlign = TextAlign.Center,
        )
    }
}

@Composable
private fun HistoryControl(
    loading: Boolean,
    allLoaded: Boolean,
    hasMessages: Boolean,
    onClick: () -> Unit,
) {
    // Branch order sets precedence: loading wins over allLoaded. With loading=false,
    // allLoaded=true and hasMessages=false, the label is "", so the control is hidden entirely.
    val text =
        when {
            loading -> "正在加载..."
            allLoaded && hasMessages -> "已经没有更多的历史消息"
            allLoaded -> ""
            else -> "点击获取历史消息"
        }
    // An empty label leaves no clickable area in the layout.
    if (text.isNotEmpty()) {
        val paddingHint = AppTypography.hint
        Text(
            text = text,
            modifier =
                Modifier
                    .fillMaxWidth()
                    .noRippleClickable {
                        // Only request more history when idle and not everything is loaded yet
                        if (!loading && !allLoaded) {
                            onClick()
                        }
                    }
                    .padding(AppSpacing.compact),
            color = ChatTextHint,
            style = paddingHint,
            textAlign = TextAlign.Center,
        )
    }
}

/*
 * Renders one chat message row, with the layout mirrored by whether the current user sent the
 * message. A recalled message becomes a single centered hint line. Any other message becomes a
 * Row: for incoming messages the avatar comes first, then the content. For outgoing messages the
 * order is an optional send-status indicator, the content, then the avatar. Every callback handed
 * down to MessageSendStatus and MessagePayload is wrapped so that onDismissKeyboard runs before
 * the caller's action.
 */

/**
 * Theme hint color; here it is used only for the recalled-message notice.
 */

/**
 * customerStyle has three effects: it enlarges avatars from 36.dp to 38.dp, it turns on compact
 * payload rendering, and it sends the inverted flag to ChatAvatar and ChatSenderHeader.
 */
@Composable
private fun MessageBubble(
    message: ImMessage,
    isMine: Boolean,
    customerStyle: Boolean,
    showSenderIdentity: Boolean,
    showOwnerBadge: Boolean,
    avatarUrl: String,
    customerServiceFallbackAvatar: DrawableResource?,
    onAvatarClick: () -> Unit,
    onRetry: () -> Unit,
    onOpenImage: (String) -> Unit,
    onOpenVideo: (String) -> Unit,
    onPlayAudio: (String) -> Unit,
    onMore: () -> Unit,
    onInvite: () -> Unit,
    onBusinessShortcut: (String) -> Unit,
    onDismissKeyboard: () -> Unit
) {
    // Recalled messages skip avatars, status, payload and all click handling, and the early return
    // ends the composable here. The notice text depends only on isMine.
    if (message.recalled) {
        Text(
            if (isMine) "你撤回了一条消息" else "对方撤回了一条消息",
            modifier = Modifier.fillMaxWidth(),
            style = AppTypography.hint,
            color = ChatTextHint,
            textAlign = TextAlign.Center
        )
        return
    }
    // This size is used only by the placeholder Spacers when showSenderIdentity is false. The
    // blank gap then lines up with bubbles that do show an avatar.
    val avatarSize = if (customerStyle) 38.dp else 36.dp
    // Every interaction with the bubble first dismisses the keyboard.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .combinedClickable(
                onClick = onDismissKeyboard,
                onLongClick = {
                    onDismissKeyboard()
                    onMore()
                }
            ),
        horizontalArrangement = if (isMine) Arrangement.End else Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // For incoming messages the left side holds the avatar, or an empty square of the same
        // size, then a small gap.
        if (!isMine) {
            if (showSenderIdentity) {
                // Only incoming avatars get the fallback drawable and a click handler. The
                // outgoing avatar below passes null for both.
                ChatAvatar(avatarUrl, message.senderName, !customerStyle, customerServiceFallbackAvatar, onAvatarClick)
            } else {
                Spacer(Modifier.size(avatarSize))
            }
            Spacer(Modifier.width(AppSpacing.small))
        }
        // Any status other than SENT, including a failed one, puts an indicator to the left of an
        // outgoing bubble, centered vertically. A SENT message shows nothing here.
        if (isMine && message.status != ImMessageStatus.SENT) {
            MessageSendStatus(
                status = message.status,
                modifier = Modifier.align(Alignment.CenterVertically),
                onRetry = {
                    onDismissKeyboard()
                    onRetry()
                }
            )
            Spacer(Modifier.width(AppSpacing.compact))
        }
        Column(
            horizontalAlignment = if (isMine) Alignment.End else Alignment.Start
        ) {
            // The header appears only for incoming messages that show identity and have a
            // non-blank name. A name made only of spaces hides it.
            if (!isMine && showSenderIdentity && !message.senderName.isBlank()) {
                ChatSenderHeader(message.senderName, showOwnerBadge, !customerStyle)
            }
            MessagePayload(
                message = message,
                isMine = isMine,
                customerStyle = customerStyle,
                onRetry = {
                    onDismissKeyboard()
                    onRetry()
                },
                onOpenImage = {
                    onDismissKeyboard()
                    onOpenImage(it)
                },
                onOpenVideo = {
                    onDismissKeyboard()
                    onOpenVideo(it)
                },
                onPlayAudio = {
                    onDismissKeyboard()
                    onPlayAudio(it)
                },
                onInvite = {
                    onDismissKeyboard()
                    onInvite()
                },
                onBusinessShortcut = {
                    onDismissKeyboard()
                    onBusinessShortcut(it)
                }
            )
        }
        // For outgoing messages the avatar slot sits on the right, mirroring the incoming layout,
        // with the same placeholder rule.
        if (isMine) {
            Spacer(Modifier.width(AppSpacing.small))
            if (showSenderIdentity) {
                ChatAvatar(avatarUrl, message.senderName, !customerStyle, null, null)
            } else {
                Spacer(Modifier.size(avatarSize))
            }
        }
    }
}

/*
 * Draws small chat-screen elements in Compose: a centered system notice, a sender header with a
 * name and an optional owner badge, and a send-status label for each message. Colors, shapes,
 * spacing and text styles come from the shared theme objects. The status label turns each
 * ImMessageStatus into text, and only the failed and unconfirmed states are clickable, where they
 * call the caller's retry callback.
 */


@Composable
internal fun ChatSystemMessage(text: String) {
    // Fills the width and centers its text, so the notice sits in the middle of the row no matter
    // who sent the messages around it.
    Text(
        text = text,
        modifier = Modifier.fillMaxWidth(),
        color = AppColors.textDisabled,
        textAlign = TextAlign.Center,
        style = AppTypography.hint
    )
}

/**
 * referenceStyle picks one of two header layouts: true gives a 17dp minimum height, no bottom
 * padding, hint typography and a tiny spacer after the row; false gives 16dp, micro bottom padding
 * and assistLabel typography.
 */
@Composable
private fun ChatSenderHeader(
    name: String,
    showOwnerBadge: Boolean,
    referenceStyle: Boolean
) {
    Row(
        modifier = Modifier
            .heightIn(min = if (referenceStyle) 17.dp else 16.dp)
            .padding(bottom = if (referenceStyle) AppSpacing.none else AppSpacing.micro),
        verticalAlignment = Alignment.CenterVertically
    ) {
        val style = if (referenceStyle) AppTypography.hint else AppTypography.assistLabel
        // maxLines = 1 stops a long name from wrapping and making the header taller.
        Text(
            text = name,
            color = ChatTextHint,
            style = style,
            lineHeight = AppTypography.proportionalLineHeight,
            maxLines = 1
        )
        if (showOwnerBadge) {
            Spacer(Modifier.width(AppSpacing.compact))
            // The badge is clipped and bordered with the same tag shape, so the fill and the
            // outline share one outline.
            Box(
                modifier = Modifier
                    .heightIn(min = 16.dp)
                    .clip(AppShapes.tag)
                    .background(ChatOwnerBackground)
                    .border(AppBorders.standard, ChatGold, AppShapes.tag)
                    .padding(horizontal = AppSpacing.compact),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = "群主",
                    color = ChatOwnerText,
                    style = AppTypography.assistLabel
                )
            }
        }
    }
    // This spacer is emitted next to the Row in the caller's layout, not inside it, so the gap it
    // adds follows the caller's arrangement.
    if (referenceStyle) {
        Spacer(Modifier.height(AppSpacing.tiny))
    }
}

@Composable
private fun MessageSendStatus(
    status: ImMessageStatus,
    onRetry: () -> Unit,
    modifier: Modifier = Modifier
) {
    when (status) {
        ImMessageStatus.SENDING -> Text(
            text = "发送中",
            modifier = modifier,
            color = ChatTextHint,
            style = AppTypography.assistLabel
        )
        // FAILED and UNCONFIRMED both call onRetry through noRippleClickable; their two-line texts
        // are end-aligned.
        ImMessageStatus.FAILED -> Text(
            text = "发送失败\n点击重试",
            modifier = modifier.noRippleClickable(onRetry),
            color = Color(0xFFF52929),
            style = AppTypography.assistLabel,
            textAlign = TextAlign.End
        )
        ImMessageStatus.UNCONFIRMED -> Text(
            text = "发送待确认\n点击恢复",
            modifier = modifier.noRippleClickable(onRetry),
            color = ChatTextHint,
            style = AppTypography.assistLabel,
            textAlign = TextAlign.End
        )
        ImMessageStatus.RECOVERING -> Text(
            text = "正在恢复",
            modifier = modifier,
            color = ChatTextHint,
            style = AppTypography.assistLabel
        )
        // A sent message shows no status label at all.
        ImMessageStatus.SENT -> Unit
    }
}

/*
 * Chooses how a chat message's content is drawn based on its type. Images, videos and voice clips
 * show their media when a URL exists. Emoji use a bundled drawable or a remote image, custom
 * messages become invite or business cards, and system messages get their own payload. Every
 * tappable media item shares one remembered lambda: it calls onRetry while status.canRetry holds,
 * and otherwise passes the URL to the matching open or play callback. Wherever no usable URL or
 * presentation exists, PendingMediaPayload draws message.text instead.
 */

/**
 * These theme colors are aliased once at file level and used by the voice bubble. ChatOtherBubble
 * fills messages where isMine is false.
 */

// Renders the body of a chat message according to its type; media without a URL
// falls back to the pending placeholder, and failed sends retry on tap.
@Composable
private fun MessagePayload(
    message: ImMessage,
    isMine: Boolean,
    customerStyle: Boolean,
    onRetry: () -> Unit,
    onOpenImage: (String) -> Unit,
    onOpenVideo: (String) -> Unit,
    onPlayAudio: (String) -> Unit,
    onInvite: () -> Unit,
    onBusinessShortcut: (String) -> Unit,
) {
    // Types not listed below fall to the final branch, which shows the text as a pending payload
    // wrapped by retryIfFailed.
    when (message.type) {
        ImMessageType.IMAGE -> {
            // Only a null mediaUrl falls back to thumbnailUrl. A blank but non-null mediaUrl is
            // kept, so the isNullOrBlank check below sends it to the placeholder.
            val mediaUrl = message.mediaUrl ?: message.thumbnailUrl
            if (mediaUrl.isNullOrBlank()) {
                PendingMediaPayload(message.text, isMine, customerStyle, Modifier.retryIfFailed(message.status, onRetry))
            } else {
                val width = 160.dp
                // Width is fixed, so the height follows the ratio. With the 4f / 3f default, 160dp
                // wide gives 160 / (4/3) = 120dp tall.
                val ratio = message.mediaAspectRatio(4f / 3f)
                val placeholderColor = Color(0xFFE8E8E8)
                // Keying on message and mediaUrl rebuilds the lambda when a new message instance
                // or URL arrives, so a tap never uses a stale status or link.
                val openImage = remember(message, mediaUrl, onRetry, onOpenImage) {
                    {
                        if (message.status.canRetry) onRetry() else onOpenImage(mediaUrl)
                    }
                }
                // The thumbnail is preferred for display, so mediaUrl only reaches onOpenImage.
                // Clip comes before background, so the grey loading fill has rounded corners.
                AsyncImage(
                    model = message.thumbnailUrl ?: mediaUrl,
                    contentDescription = "聊天图片",
                    modifier = Modifier
                        .width(width)
                        .aspectRatio(ratio)
                        .clip(AppShapes.image)
                        .background(placeholderColor)
                        .noRippleClickable(openImage),
                    contentScale = ContentScale.Crop,
                )
            }
        }

        ImMessageType.VIDEO -> {
            val mediaUrl = message.mediaUrl
            if (mediaUrl.isNullOrBlank()) {
                PendingMediaPayload(message.text, isMine, customerStyle, Modifier.retryIfFailed(message.status, onRetry))
            } else {
                val videoSize = 168.dp
                val ratio = message.mediaAspectRatio(4f / 3f)
                val placeholderColor = Color(0xFF333333)
                // This uses the same tap rule as images: while canRetry is true, a tap resends
                // instead of opening the video.
                val openVideo = remember(message, mediaUrl, onRetry, onOpenVideo) {
                    {
                        if (message.status.canRetry) onRetry() else onOpenVideo(mediaUrl)
                    }
                }
                Box(
                    modifier = Modifier
                        .width(videoSize)
                        .aspectRatio(ratio)
                        .clip(AppShapes.card)
                        .background(placeholderColor)
                        .noRippleClickable(openVideo),
                    contentAlignment = Alignment.Center,
                ) {
                    // Without a thumbnail, only the dark placeholder box and the play badge are
                    // shown.
                    message.thumbnailUrl?.let { thumbnail ->
                        AsyncImage(
                            model = thumbnail,
                            contentDescription = "视频封面",
                            modifier = Modifier.fillMaxSize(),
                            contentScale = ContentScale.Crop,
                        )
                    }
                    // The badge is declared after the thumbnail, so it draws on top. The outer
                    // contentAlignment centres it.
                    Box(
                        modifier = Modifier
                            .size(42.dp)
                            .clip(AppShapes.circle)
                            .background(Color(0x99000000)),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text("▶", color = Color.White, style = AppTypography.keyData)
                    }
                }
            }
        }

        ImMessageType.AUDIO -> {
            val mediaUrl = message.mediaUrl
            if (mediaUrl.isNullOrBlank()) {
                PendingMediaPayload(message.text, isMine, customerStyle, Modifier.retryIfFailed(message.status, onRetry))
            } else {
                // Width grows 4dp per second, capped at 25 seconds. A duration of 0 counts as 1
                // and gives 80dp, 10s gives 116dp, and 25s or more stays at 176dp.
                val duration = message.durationSeconds.coerceAtLeast(1)
                val width = (76 + duration.coerceAtMost(25) * 4).dp
                val openAudio = remember(message, mediaUrl, onRetry, onPlayAudio) {
                    {
                        if (message.status.canRetry) onRetry() else onPlayAudio(mediaUrl)
                    }
                }
                // noRippleClickable comes before padding, so the whole pill, padding included,
                // takes the tap. Background also precedes padding, so the fill covers the full
                // width.
                Row(
                    modifier = Modifier
                        .width(width)
                        .clip(AppShapes.pill)
                        .background(if (isMine) ChatGold else ChatOtherBubble)
                        .noRippleClickable(openAudio)
                        .padding(horizontal = AppSpacing.medium, vertical = AppSpacing.small),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Image(painter = painterResource(Res.drawable.audio), contentDescription = "播放语音", modifier = Modifier.size(18.dp))
                    // The label shows the clamped value, so a 0-second clip reads as 1 second.
                    Text(
                        text = "$duration''",
                        color = ChatTextDark,
                        style = AppTypography.body,
                    )
                }
            }
        }

        ImMessageType.EMOJI -> {
            val mediaUrl = message.mediaUrl
            // A bundled drawable found through emojiKey takes priority over mediaUrl. If the key
            // is missing or beiXiaoBaoEmojiDrawable returns null, the URL branches decide.
            val drawable = message.customPayload["emojiKey"]?.let(::beiXiaoBaoEmojiDrawable)
            if (drawable != null) {
                val painter = painterResource(drawable)
                // A missing or blank emojiRemark falls back to the default content description.
                val remark = message.customPayload["emojiRemark"].orEmpty()
                Image(
                    painter = painter,
                    contentDescription = remark.ifBlank { "贝小宝表情" },
                    modifier = Modifier.size(90.dp).retryIfFailed(message.status, onRetry),
                    contentScale = ContentScale.Fit,
                )
            } else if (mediaUrl.isNullOrBlank()) {
                PendingMediaPayload(message.text, isMine, customerStyle, Modifier.retryIfFailed(message.status, onRetry))
            } else {
                AsyncImage(
                    model = mediaUrl,
                    contentDescription = "表情",
                    modifier = Modifier.size(90.dp).retryIfFailed(message.status, onRetry),
                    contentScale = ContentScale.Fit,
                )
            }
        }

        ImMessageType.CUSTOM -> {
            // The presentation is computed even for invites. A customType of "invite" always wins
            // over any business presentation.
            val presentation = message.businessMessagePresentation()
            if (message.customType == "invite") {
                GroupInviteMessageCard(message, isMine, onInvite)
            } else if (presentation != null) {
                BusinessMessageCard(presentation, onBusinessShortcut)
            } else {
                // Unlike the other fallbacks, this placeholder gets a bare Modifier, so tapping it
                // never triggers onRetry.
                PendingMediaPayload(message.text, isMine, customerStyle, Modifier)
            }
        }

        // System messages receive neither onRetry nor any open callback, so they have no tap
        // behaviour here.
        ImMessageType.SYSTEM -> CustomerServiceSystemPayload(message, isMine, customerStyle)

        else -> PendingMediaPayload(message.text, isMine, customerStyle, Modifier.retryIfFailed(message.status, onRetry))
    }
}

/*
 * Turns customer-service chat messages and avatars into Compose UI. customerServiceSystemText maps
 * a message's custom type to display text. CustomerServiceSystemPayload then shows that text
 * through PendingMediaPayload, which supplies the bubble's width, shape, colour and padding. For
 * avatars, customerServiceFallbackAvatar picks a scene-specific drawable that ChatAvatar can take
 * as its fallbackResource.
 */

@Composable
private fun CustomerServiceSystemPayload(
    message: ImMessage,
    isMine: Boolean,
    customerStyle: Boolean,
) {
    // Passing an empty Modifier means only the bubble's own sizing, shape, colour and padding
    // apply.
    PendingMediaPayload(
        text = customerServiceSystemText(message),
        isMine = isMine,
        customerStyle = customerStyle,
        modifier = Modifier,
    )
}

/**
 * For CS_ACCEPT, a sender named "Amy" becomes "客服Amy", while "客服Amy" is kept as is and a blank
 * name becomes "客服". Unknown types fall through to message.text unchanged.
 */
fun customerServiceSystemText(message: ImMessage): String {
    return when (message.customType) {
        "CS_ACCEPT" -> {
            val service = message.senderName.ifBlank { "客服" }
            "您好，${service.takeIf { it.startsWith("客服") } ?: "客服$service"}为您服务，请问有什么可以帮您的呢？"
        }

        "CS_TRANSFER" -> {
            // A missing or null transferToName becomes an empty string, so the greeting falls back
            // to the generic "客服".
            val transferName = message.customPayload["transferToName"].orEmpty()
            "您好，我是${transferName.ifBlank { "客服" }}，您之前反馈的问题由我来为您处理呢~"
        }

        "CS_END" -> "本次服务已结束，祝您生活愉快！"
        else -> message.text
    }
}

@Composable
private fun PendingMediaPayload(
    text: String,
    isMine: Boolean,
    customerStyle: Boolean,
    modifier: Modifier,
) {
    Box(
        modifier = Modifier
            .widthIn(max = if (customerStyle) 240.dp else 260.dp)
            .clip(AppShapes.messageBubble)
            .background(
                if (isMine) {
                    // Own messages use a fixed colour in customer style and gold otherwise.
                    // Messages from others are always white.
                    if (customerStyle) Color(0xFFE3F2FD) else ChatGold
                } else {
                    ChatOtherBubble
                },
            )
            .then(modifier)
            .padding(horizontal = AppSpacing.medium, vertical = AppSpacing.small),
    ) {
        Text(text = text, color = ChatTextDark, style = AppTypography.body)
    }
}

@Composable
private fun ChatAvatar(
    url: String?,
    name: String,
    referenceStyle: Boolean,
    fallbackResource: DrawableResource?,
    onClick: (() -> Unit)?,
) {
    // Reference-style avatars are 36dp, others 38dp.
    val size = if (referenceStyle) 36.dp else 38.dp
    // Without onClick, no click handling is attached to any of the three avatar variants.
    val clickModifier = onClick?.let { Modifier.noRippleClickable(it) } ?: Modifier
    val fallbackPainter = fallbackResource?.let { painterResource(it) }
    // Precedence: a non-blank URL loads remotely, with the drawable shown on load error. Otherwise
    // the drawable is shown directly. Failing both, a coloured circle shows the name's first
    // character.
    if (!url.isNullOrBlank()) {
            AsyncImage(
                model = url,
                contentDescription = name,
                modifier = Modifier.size(size).clip(AppShapes.circle).then(clickModifier),
                error = fallbackPainter,
                fallback = fallbackPainter,
                contentScale = ContentScale.Crop,
            )
        } else if (fallbackPainter != null) {
            Image(
                painter = fallbackPainter,
                contentDescription = name.ifBlank { "客服头像" },
                modifier = Modifier.size(size).clip(AppShapes.circle).then(clickModifier),
                contentScale = ContentScale.Crop,
            )
        } else {
            Box(
                modifier = Modifier
                    .size(size)
                    .clip(AppShapes.circle)
                    .background(Color(0xFFE4A315))
                    .then(clickModifier),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    name.take(1).ifBlank { "用" },
                    color = Color.White,
                    style = AppTypography.body,
                )
            }
        }
}

private fun customerServiceFallbackAvatar(target: ImTarget): DrawableResource? {
    // Non-customer-service targets get null, so a blank URL drops ChatAvatar to the letter
    // placeholder.
    if (target.scene != ImScene.CUSTOMER_SERVICE) return null
    return when {
        // Checks run in order, so a name containing both keywords gets the tech image. The id
        // check ignores case, so "JiShu01" matches.
        target.name.contains("技术") || target.id.contains("jishu", ignoreCase = true) -> Res.drawable.customer_tech
        target.name.contains("回收") -> Res.drawable.customer_recycle
        else -> Res.drawable.customer_team
    }
}

/*
 * Renders the bottom bar of a private chat, with a text input, emoji and "more" toggles, a send
 * button, and an optional voice-recording mode, plus an auxiliary area beneath it for the emoji or
 * "more" panel. It coordinates three things that compete for the same screen space: the soft
 * keyboard, the open ChatComposerPanel, and the voice session's live state. The keyboard's
 * measured height is cached so the emoji panel can reuse it. When switching from a panel back to
 * the keyboard, a coroutine waits until the keyboard reports a positive height before closing the
 * panel. Two layouts exist: a compact one selected by referenceStyle, and a default one that also
 * shows recording banners, notices and retry prompts.
 */

/**
 * Private aliases for theme colors, used by both composer layouts so their text, hint, accent and
 * divider colors come from one place.
 */

/**
 * Stateless with respect to the message text: value comes in and edits go out through
 * onValueChange, and the open panel is owned by the caller, which changes it through
 * onToggleEmoji, onToggleMore and onClosePanel. The local state covers only focus, keyboard height
 * caching, voice mode and the pending panel-closing job. referenceStyle picks the compact layout
 * and returns early; otherwise the default layout is used and customerStyle is forwarded to the
 * auxiliary area.
 */
@Composable
private fun ChatComposer(
    value: String,
    customerStyle: Boolean,
    referenceStyle: Boolean,
    voiceSession: VoiceRecordingSession?,
    voiceEnabled: Boolean,
    panel: ChatComposerPanel,
    mediaBusy: Boolean,
    onValueChange: (String) -> Unit,
    onSend: () -> Unit,
    onToggleEmoji: () -> Unit,
    onToggleMore: () -> Unit,
    onClosePanel: () -> Unit,
    onEmoji: (String) -> Unit,
    onBeiXiaoBaoEmoji: (BeiXiaoBaoEmoji) -> Unit,
    onPickImage: () -> Unit,
    onPickVideo: () -> Unit,
    onOpenOrders: () -> Unit,
) {
    val focusManager = LocalFocusManager.current
    val keyboardController = LocalSoftwareKeyboardController.current
    val density = LocalDensity.current
    val imeInsets = WindowInsets.ime
    val navigationBarInsets = WindowInsets.navigationBars
    val inputFocusRequester = remember { FocusRequester() }
    // Keyed on voiceSession, so voice mode drops back to false whenever a different session
    // object, or null, is passed in.
    var voiceMode by remember(voiceSession) { mutableStateOf(false) }
    // One-shot request flag: the effect below only acts when it is true, and it resets it after
    // acting.
    var requestTextFocus by remember { mutableStateOf(false) }
    // Runs when either key changes. Focus is requested and the keyboard is shown only while not in
    // voice mode, because the text field is not composed in voice mode, so its FocusRequester
    // would have nothing to focus.
    LaunchedEffect(voiceMode, requestTextFocus) {
        if (!voiceMode && requestTextFocus) {
            inputFocusRequester.requestFocus()
            keyboardController?.show()
            // Clearing the flag makes the focus request fire once, rather than every time
            // voiceMode toggles.
            requestTextFocus = false
        }
    }
    // Null when there is no session. collectAsState recomposes the composer on every state
    // emission, so the banner, countdown and notice below stay current.
    val latestVoiceState = voiceSession?.state?.collectAsState()
    val voiceState = latestVoiceState?.value
    // True while a recording is preparing, running or being sent. A null voiceState gives a null
    // phase, which is not in the set, so there is no session counts as not listening. The emoji
    // and "more" buttons ignore taps while this is true.
    val keepListeningState = voiceState?.phase in setOf(
        VoiceInputPhase.PREPARING,
        VoiceInputPhase.RECORDING,
        VoiceInputPhase.SENDING,
    )
    // Runs on the first composition and again whenever voiceEnabled changes. When voice is turned
    // off, any running session is interrupted and the input returns to text mode so the text field
    // comes back.
    LaunchedEffect(voiceEnabled) {
        if (!voiceEnabled) {
            voiceSession?.interrupt()
            voiceMode = false
        }
    }
    val coroutineScope = rememberCoroutineScope()
    // Holds the coroutine that waits for the keyboard before closing a panel. Every path that
    // starts a new wait cancels the old one first, so two waits never race to call onClosePanel.
    var keyboardPanelJob by remember { mutableStateOf<Job?>(null) }
    var inputFocused by remember { mutableStateOf(false) }
    // Zero means no keyboard height has been captured yet; emojiPanelHeightPx then falls back to a
    // fixed height.
    var lastKeyboardContentHeightPx by remember { mutableStateOf(0) }
    val currentKeyboardContentHeightPx = keyboardContentHeightPx(
        imeBottomPx = imeInsets.getBottom(density),
        navigationBarBottomPx = navigationBarInsets.getBottom(density),
    )
    // Once the keyboard has settled, remember its height so the emoji panel can match it.
    LaunchedEffect(currentKeyboardContentHeightPx, inputFocused, panel) {
        // Only measures while the input is focused and no panel is open, so the reading is a pure
        // keyboard height and not one taken mid-transition.
        if (!inputFocused || panel != ChatComposerPanel.NONE || currentKeyboardContentHeightPx <= 0) return@LaunchedEffect
        // Any change to a key restarts this effect and cancels the pending delay. The height is
        // therefore stored only after it has stayed unchanged for 120 ms, which skips the
        // intermediate values reported while the keyboard animates.
        delay(120)
        // Reads the insets again after the delay instead of reusing the key, because the IME inset
        // may have moved during the wait.
        val stableKeyboardContentHeightPx = keyboardContentHeightPx(
            imeBottomPx = imeInsets.getBottom(density),
            navigationBarBottomPx = navigationBarInsets.getBottom(density),
        )
        if (stableKeyboardContentHeightPx > 0) {
            lastKeyboardContentHeightPx = stableKeyboardContentHeightPx
        }
    }
    // Shared by both layouts. When the emoji panel is open it switches back to the keyboard;
    // otherwise it hides the keyboard and asks the caller to toggle the emoji panel.
    val toggleEmojiPanel: () -> Unit = {
        keyboardPanelJob?.cancel()
        if (panel == ChatComposerPanel.EMOJI) {
            inputFocusRequester.requestFocus()
            keyboardController?.show()
            // Close the panel only once the keyboard has taken its place.
            keyboardPanelJob = coroutineScope.launch {
                // snapshotFlow re-evaluates whenever the inset state it reads changes, and first
                // suspends until the keyboard height becomes positive. That height is also cached
                // for the next time the emoji panel opens.
                lastKeyboardContentHeightPx = snapshotFlow {
                    keyboardContentHeightPx(
                        imeBottomPx = imeInsets.getBottom(density),
                        navigationBarBottomPx = navigationBarInsets.getBottom(density),
                    )
                }.first { it > 0 }
                onClosePanel()
            }
        } else {
            // Records the keyboard height just before hiding it, so the emoji panel that replaces
            // it opens at the same height.
            if (currentKeyboardContentHeightPx > 0) {
                lastKeyboardContentHeightPx = currentKeyboardContentHeightPx
            }
            // Focus is cleared before hiding the keyboard; otherwise a focused field could bring
            // the keyboard back over the panel.
            focusManager.clearFocus()
            keyboardController?.hide()
            onToggleEmoji()
        }
    }
    // The emoji panel matches the last measured keyboard height, or 196 dp if none is known. For
    // example, at a density of 2.75 with no height cached, the panel is 196 × 2.75 = 539 px tall.
    val emojiPanelHeightPx = lastKeyboardContentHeightPx.takeIf { it > 0 } ?: with(density) { 196.dp.roundToPx() }
    // How much height the open panel needs below the input row. The "more" panel has a fixed 132
    // dp, and no panel needs nothing.
    val auxiliaryContentHeightPx = when (panel) {
        ChatComposerPanel.EMOJI -> emojiPanelHeightPx
        ChatComposerPanel.MORE -> with(density) { 132.dp.roundToPx() }
        ChatComposerPanel.NONE -> 0
    }
    // Combines the live keyboard height with the panel height through
    // composerReservedAreaHeightPx, and converts the result to dp for the auxiliary area.
    val occludedHeight = with(density) {
        composerReservedAreaHeightPx(currentKeyboardContentHeightPx, auxiliaryContentHeightPx).toDp()
    }
    val emojiPanelHeight = with(density) { emojiPanelHeightPx.toDp() }
    // Cancels any pending keyboard-wait job when the composer leaves composition, so onClosePanel
    // is not called for a composer that no longer exists.
    DisposableEffect(Unit) {
        onDispose {
            keyboardPanelJob?.cancel()
        }
    }
    // Compact layout: a single-line input with always-visible "more" and send controls. It has no
    // voice UI, and it returns before the default layout is built.
    if (referenceStyle) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(AppColors.surface)
                .testTag("chat_composer"),
        ) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 56.dp),
            ) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 56.dp)
                        .padding(horizontal = AppSpacing.large, vertical = AppSpacing.small),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(AppSpacing.small),
                ) {
                    // Clearing focus here dismisses the text field's focus before the "more" panel
                    // is toggled. Unlike the default layout, this path does not also call
                    // keyboardController.hide.
                    Box(
                        modifier = Modifier
                            .size(36.dp)
                            .background(AppColors.surfaceMuted, AppShapes.circle)
                            .testTag("chat_add")
                            .noRippleClickable {
                                focusManager.clearFocus()
                                onToggleMore()
                            },
                        contentAlignment = Alignment.Center,
                    ) {
                        Image(
                            painter = painterResource(Res.drawable.figma_group_chat_plus_vector),
                            contentDescription = "更多",
                            modifier = Modifier.size(20.dp),
                        )
                    }
                    BasicTextField(
                        value = value,
                        onValueChange = onValueChange,
                        modifier = Modifier
                            .weight(1f)
                            .heightIn(min = 36.dp)
                            .clip(AppShapes.pill)
                            .background(AppColors.surfaceMuted)
                            .focusRequester(inputFocusRequester)
                            .chatKeyboardFocus()
                            .testTag("chat_input")
                            .onFocusChanged { focusState ->
                                inputFocused = focusState.isFocused
                                // Tapping the input while a panel is open starts the
                                // keyboard-first wait. The panel keeps its space until the
                                // keyboard reports a positive height, which also refreshes the
                                // cached height.
                                if (focusState.isFocused && panel != ChatComposerPanel.NONE) {
                                    keyboardPanelJob?.cancel()
                                    // Close the panel only once the keyboard has taken its place.
                                    keyboardPanelJob = coroutineScope.launch {
                                        lastKeyboardContentHeightPx = snapshotFlow {
                                            keyboardContentHeightPx(
                                                imeBottomPx = imeInsets.getBottom(density),
                                                navigationBarBottomPx = navigationBarInsets.getBottom(density),
                                            )
                                        }.first { it > 0 }
                                        onClosePanel()
                                    }
                                }
                            }
                            .padding(horizontal = AppSpacing.large, vertical = AppSpacing.small),
                        textStyle = AppTypography.body.copy(
                            color = ChatTextDark,
                            lineHeight = AppTypography.proportionalLineHeight,
                        ),
                        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Send),
                        keyboardActions = KeyboardActions(
                            onSend = { if (value.isNotBlank()) onSend() },
                        ),
                        singleLine = true,
                        cursorBrush = SolidColor(ChatGold),
                        decorationBox = { inner ->
                            Box {
                                // The placeholder is drawn only while the value is empty. It is
                                // placed before inner() so the text field layer sits on top of it.
                                if (value.isEmpty()) {
                                    Text(
                                        text = "输入消息...",
                                        color = AppColors.textDisabled,
                                        lineHeight = AppTypography.body.lineHeight,
                                        style = AppTypography.body,
                                    )
                                }
                                inner()
                            }
                        },
                    )
                    // The icon and its description switch to the keyboard image while the emoji
                    // panel is open, since a tap there returns to the keyboard.
                    ComposerIcon(
                        if (panel == ChatComposerPanel.EMOJI) Res.drawable.jianpan else Res.drawable.emoji,
                        if (panel == ChatComposerPanel.EMOJI) "切换键盘" else "表情",
                        Modifier.testTag("chat_emoji"),
                        onClick = toggleEmojiPanel,
                    )
                    // The send button is always shown in this layout, but the clickable is
                    // disabled while the text is blank, and no ripple indication is drawn.
                    Box(
                        modifier = Modifier
                            .width(56.dp)
                            .heightIn(min = 36.dp)
                            .background(ChatGold, AppShapes.pill)
                            .testTag("chat_send")
                            .clickable(
                                interactionSource = remember { MutableInteractionSource() },
                                indication = null,
                                enabled = value.isNotBlank(),
                                onClick = onSend,
                            ),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(text = "发送", color = ChatTextDark, style = AppTypography.button)
                    }
                }
                // Drawn after the row inside the same Box and aligned to TopCenter, so the divider
                // overlays the top edge of the row.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(AppBorders.divider)
                        .background(ChatDivider)
                        .align(Alignment.TopCenter),
                )
            }
            // The compact layout always passes false for the style flag, whatever customerStyle
            // was given.
            ComposerAuxiliaryArea(
                panel,
                occludedHeight,
                emojiPanelHeight,
                mediaBusy,
                false,
                onEmoji,
                onBeiXiaoBaoEmoji,
                onPickImage,
                onPickVideo,
                onOpenOrders,
            )
        }
        // The early return keeps the default layout from also being emitted below.
        return
    }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(AppColors.surface)
            .testTag("chat_composer"),
    ) {
        Box(modifier = Modifier.fillMaxWidth().height(AppBorders.divider).background(ChatDivider))
        // The recording banner appears only in the RECORDING phase. Its background turns to the
        // error color while cancelOnRelease is set, signalling that releasing now will discard the
        // recording.
        if (voiceState?.phase == VoiceInputPhase.RECORDING) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = AppSpacing.pageHorizontal, vertical = AppSpacing.small)
                    .background(
                        if (voiceState.cancelOnRelease) {
                            AppColors.error
                        } else {
                            AppColors.surfaceMuted
                        },
                        AppShapes.largeCard,
                    )
                    .padding(AppSpacing.medium),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(AppSpacing.tiny),
            ) {
                Text(
                    text = if (voiceState.cancelOnRelease) {
                        "松开手指，取消发送"
                    } else {
                        "正在录音 · ${voiceState.elapsedSeconds} 秒"
                    },
                    color = if (voiceState.cancelOnRelease) {
                        AppColors.surface
                    } else {
                        ChatTextDark
                    },
                    style = AppTypography.body,
                )
                Text(
                    text = when {
                        voiceState.cancelOnRelease -> "滑回输入栏继续录音"
                        // From 50 seconds onward the hint shows a countdown to the 60-second
                        // limit. For example, at elapsedSeconds = 53 it shows 60 − 53 = 7 seconds
                        // left.
                        voiceState.elapsedSeconds >= 50 ->
                            "还可录制 ${60 - voiceState.elapsedSeconds} 秒，满 60 秒自动发送"
                        else -> "松开发送，上滑取消"
                    },
                    color = if (voiceState.cancelOnRelease) {
                        AppColors.surface
                    } else {
                        AppColors.textSecondary
                    },
                    style = AppTypography.hint,
                )
            }
        }
        // Any notice from the session gets its own row. An inline retry action is added only in
        // the RETRY phase when a session exists.
        voiceState?.notice?.let { notice ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = AppSpacing.pageHorizontal, vertical = AppSpacing.small),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(AppSpacing.small),
            ) {
                Text(
                    text = notice,
                    modifier = Modifier.weight(1f),
                    color = AppColors.textSecondary,
                    style = AppTypography.hint,
                )
                if (voiceState.phase == VoiceInputPhase.RETRY && voiceSession != null) {
                    Text(
                        text = "重试",
                        modifier = Modifier
                            .heightIn(min = AppSizes.buttonMinHeight)
                            .clickable { voiceSession.retry() }
                            .padding(horizontal = AppSpacing.small, vertical = AppSpacing.small),
                        color = AppColors.textGold,
                        style = AppTypography.compactAction,
                    )
                }
            }
        }
        // Covers RETRY with no notice text. Together with the notice row above, this keeps exactly
        // one retry control visible in the RETRY phase.
        if (voiceState?.phase == VoiceInputPhase.RETRY && voiceState.notice == null && voiceSession != null) {
            Text(
                text = "上次语音发送未确认，点击重试",
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { voiceSession.retry() }
                    .padding(AppSpacing.medium),
                color = AppColors.textGold,
                style = AppTypography.hint,
            )
        }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 56.dp)
                .padding(horizontal = AppSpacing.pageHorizontal, vertical = AppSpacing.small),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(AppSpacing.small),
        ) {
            if (voiceSession != null && voiceEnabled) {
                ComposerIcon(
                    if (voiceMode) Res.drawable.jianpan else Res.drawable.audio,
                    if (voiceMode) "切换键盘" else "语音",
                    Modifier.testTag("chat_voice"),
                    AppSizes.buttonMinHeight,
                ) {
                    if (!keepListeningState) {
                        if (voiceMode) {
                            voiceMode = false
                            requestTextFocus = true
                        } else {
                            keyboardPanelJob?.cancel()
                            focusManager.clearFocus()
                            keyboardController?.hide()
                            onClosePanel()
                            voiceMode = true
                        }
                    }
                }
            }
            // The voice composer replaces the text field only when voice mode is on, a session
            // exists and voice is enabled. If any of these fails, the text field is shown.
            if (voiceMode && voiceSession != null && voiceEnabled) {
                ImsVoiceComposer(
                    voiceSession,
                    Modifier.weight(1f),
                )
            } else {
                // Multi-line, up to four lines, unlike the compact layout's single-line field.
                // Sending through the IME action is still guarded against blank text.
                BasicTextField(
                    value = value,
                    onValueChange = onValueChange,
                    textStyle = AppTypography.body.copy(color = ChatTextDark),
                    maxLines = 4,
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Send),
                    keyboardActions = KeyboardActions(
                        onSend = { if (value.isNotBlank()) onSend() },
                    ),
                    modifier = Modifier
                        .weight(1f)
                        .heightIn(min = AppSizes.inputMinHeight)
                        .clip(AppShapes.input)
                        .background(AppColors.surfaceMuted)
                        .focusRequester(inputFocusRequester)
                        .chatKeyboardFocus()
                        .testTag("chat_input")
                        .onFocusChanged { focusState ->
                            inputFocused = focusState.isFocused
                            // Same keyboard-first panel closing as the compact layout: focusing
                            // the field while a panel is open waits for a positive keyboard height
                            // before calling onClosePanel.
                            if (focusState.isFocused && panel != ChatComposerPanel.NONE) {
                                keyboardPanelJob?.cancel()
                                // Close the panel only once the keyboard has taken its place.
                                keyboardPanelJob = coroutineScope.launch {
                                    lastKeyboardContentHeightPx = snapshotFlow {
                                        keyboardContentHeightPx(
                                            imeBottomPx = imeInsets.getBottom(density),
                                            navigationBarBottomPx = navigationBarInsets.getBottom(density),
                                        )
                                    }.first { it > 0 }
                                    onClosePanel()
                                }
                            }
                        }
                        .padding(horizontal = AppSpacing.medium, vertical = AppSpacing.small),
                    cursorBrush = SolidColor(ChatGold),
                    decorationBox = { inner ->
                        Box {
                            if (value.isEmpty()) {
                                Text(
                                    text = "输入消息…",
                                    color = ChatTextHint,
                                    style = AppTypography.body,
                                )
                            }
                            inner()
                        }
                    },
                )
            }
            ComposerIcon(
                if (panel == ChatComposerPanel.EMOJI) Res.drawable.jianpan else Res.drawable.emoji,
                if (panel == ChatComposerPanel.EMOJI) "切换键盘" else "表情",
                Modifier.testTag("chat_emoji"),
                AppSizes.buttonMinHeight,
            ) {
                // Taps are ignored while a recording is preparing, running or sending. Otherwise
                // the composer leaves voice mode so the text field exists before the shared emoji
                // toggle runs.
                if (!keepListeningState) {
                    voiceMode = false
                    toggleEmojiPanel()
                }
            }
            // The send button and the "more" button share one slot. Send appears only in text mode
            // with non-blank text, so clearing the text brings "more" back.
            if (!voiceMode && value.isNotBlank()) {
                Box(
                    modifier = Modifier
                        .widthIn(min = 56.dp)
                        .heightIn(min = AppSizes.buttonMinHeight)
                        .clip(AppShapes.pill)
                        .background(ChatGold)
                        .testTag("chat_send")
                        .clickable(onClick = onSend)
                        .padding(horizontal = AppSpacing.medium, vertical = AppSpacing.small),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(text = "发送", color = ChatTextDark, style = AppTypography.button)
                }
            } else {
                ComposerIcon(
                    Res.drawable.figma_group_chat_plus_vector,
                    "更多",
                    Modifier.testTag("chat_add"),
                    AppSizes.buttonMinHeight,
                ) {
                    // Blocked during active voice phases like the emoji button. Focus is cleared
                    // and the keyboard hidden before toggling, so the "more" panel does not have
                    // to share space with the keyboard.
                    if (!keepListeningState) {
                        voiceMode = false
                        focusManager.clearFocus()
                        keyboardController?.hide()
                        onToggleMore()
                    }
                }
            }
        }
        // The default layout forwards customerStyle, along with the shared occluded and emoji
        // heights, to the auxiliary area under the input row.
        ComposerAuxiliaryArea(
            panel,
            occludedHeight,
            emojiPanelHeight,
            mediaBusy,
            customerStyle,
            onEmoji,
            onBeiXiaoBaoEmoji,
            onPickImage,
            onPickVideo,
            onOpenOrders,
        )
    }
}

/*
 * Keeps the chat composer's emoji and "more" panels in step with the soft keyboard and works out
 * how much bottom space the composer reserves. When typing resumes, a coroutine samples the
 * keyboard height frame by frame until it stops changing. It stores that height and only then
 * closes the panel, so the area under the input does not collapse before the keyboard fills it.
 * Opening the emoji panel saves the current keyboard height and hides the keyboard. One Job, held
 * in a MutableState, is shared by all these paths, and each new request cancels the one before it.
 * ComposerAuxiliaryArea animates its height toward a target and cross-fades the two panels.
 */

/**
 * Cancels any earlier wait first, so only one job can close the panel. If the keyboard height
 * never settles within 1.5 s, the timeout returns null: the panel stays open and the saved height
 * is not changed.
 */
private fun closePanelWhenKeyboardAppears(
    scope: CoroutineScope,
    state: MutableState<Job?>,
    onClosePanel: () -> Unit,
    imeInsets: WindowInsets,
    density: Density,
    navigationBarInsets: WindowInsets,
    lastKeyboardContentHeightPx: MutableState<Int>,
) {
    state.value?.cancel()
    state.value = scope.launch {
        val settledHeight = withTimeoutOrNull(1_500L) {
            measureSettledHeight(imeInsets, density, navigationBarInsets)
        }
        if (settledHeight != null) {
            lastKeyboardContentHeightPx.value = settledHeight
            onClosePanel()
        }
    }
}

// Waits until the keyboard content height is positive and unchanged between two frames.
private suspend fun measureSettledHeight(
    imeInsets: WindowInsets,
    density: Density,
    navigationBarInsets: WindowInsets,
): Int {
    // Starting at -1 means the first sample can never match. For heights 0, 310, 340, 340 the loop
    // returns 340 on the fourth frame. Repeated zeros never return, so the loop ends only when the
    // job is cancelled or times out.
    var previous = -1
    while (true) {
        // withFrameNanos suspends until the next frame, so the loop takes exactly one sample per
        // frame.
        val height = withFrameNanos { keyboardContentHeightPx(imeInsets, density, navigationBarInsets) }
        if (height > 0 && height == previous) return height
        previous = height
    }
}

// Emoji button: switches back to the keyboard when the emoji panel is open, otherwise opens the panel.
private fun toggleEmojiPanel(
    panel: ChatComposerPanel,
    focusRequester: FocusRequester,
    keyboardController: SoftwareKeyboardController?,
    currentKeyboardContentHeightPx: Int,
    onOpenEmojiPanel: () -> Unit,
    focusManager: FocusManager,
    scope: CoroutineScope,
    panelJobState: MutableState<Job?>,
    onClosePanel: () -> Unit,
    imeInsets: WindowInsets,
    density: Density,
    navigationBarInsets: WindowInsets,
    lastKeyboardContentHeightPx: MutableState<Int>,
) {
    if (panel == ChatComposerPanel.EMOJI) {
        // Focus and show come before the wait, so the emoji panel stays visible while the keyboard
        // animates in, and the panel is closed only once its height is known.
        focusRequester.requestFocus()
        keyboardController?.show()
        closePanelWhenKeyboardAppears(
            scope,
            panelJobState,
            onClosePanel,
            imeInsets,
            density,
            navigationBarInsets,
            lastKeyboardContentHeightPx,
        )
    } else {
        // Cancels a pending close so it cannot shut the panel that is about to open.
        panelJobState.value?.cancel()
        // Only a positive height overwrites the saved value. Opening the panel while the keyboard
        // is already hidden keeps the earlier height.
        if (currentKeyboardContentHeightPx > 0) {
            lastKeyboardContentHeightPx.value = currentKeyboardContentHeightPx
        }
        onOpenEmojiPanel()
        // Clearing focus makes the focus handler run with isFocused false, which only updates the
        // focus flag.
        focusManager.clearFocus(true)
        keyboardController?.hide()
    }
}

// Input focus change: the open auxiliary panel gives way to the keyboard.
private fun handleComposerFocusChanged(
    panel: ChatComposerPanel,
    onClosePanel: () -> Unit,
    inputFocusedState: MutableState<Boolean>,
    panelJobState: MutableState<Job?>,
    scope: CoroutineScope,
    imeInsets: WindowInsets,
    density: Density,
    navigationBarInsets: WindowInsets,
    lastKeyboardContentHeightPx: MutableState<Int>,
    focusState: FocusState,
) {
    inputFocusedState.value = focusState.isFocused
    // Losing focus only records the flag and leaves the panel alone.
    if (focusState.isFocused) {
        when (panel) {
            ChatComposerPanel.EMOJI -> closePanelWhenKeyboardAppears(
                scope,
                panelJobState,
                onClosePanel,
                imeInsets,
                density,
                navigationBarInsets,
                lastKeyboardContentHeightPx,
            )
            // The "more" panel closes at once, without waiting for the keyboard height.
            ChatComposerPanel.MORE -> onClosePanel()
            // With no panel open, any pending close from an earlier request is dropped.
            ChatComposerPanel.NONE -> panelJobState.value?.cancel()
        }
    }
}

private fun resetStateAndRun(
    busy: Boolean,
    action: () -> Unit,
    state: MutableState<Boolean>,
) {
    // While busy nothing happens. Otherwise the flag is cleared before the action runs.
    if (!busy) {
        state.value = false
        action()
    }
}

private fun resetStateHideKeyboardAndRun(
    busy: Boolean,
    focusManager: FocusManager,
    keyboardController: SoftwareKeyboardController?,
    action: () -> Unit,
    state: MutableState<Boolean>,
) {
    if (!busy) {
        state.value = false
        // Focus is cleared and the keyboard hidden before the action, so the action runs with no
        // keyboard showing.
        focusManager.clearFocus(true)
        keyboardController?.hide()
        action()
    }
}

@Composable
private fun ComposerAuxiliaryArea(
    panel: ChatComposerPanel,
    targetHeight: Dp,
    emojiPanelHeight: Dp,
    mediaBusy: Boolean,
    showOrders: Boolean,
    onEmoji: (String) -> Unit,
    onBeiXiaoBaoEmoji: (BeiXiaoBaoEmoji) -> Unit,
    onPickImage: () -> Unit,
    onPickVideo: () -> Unit,
    onOpenOrders: () -> Unit,
) {
    // Takes 200 ms to reach a new target. clipToBounds below crops the panel content while the box
    // grows or shrinks.
    val animatedHeight by animateDpAsState(
        targetValue = targetHeight,
        animationSpec = tween(durationMillis = ComposerResizeAnimationMs, easing = FastOutSlowInEasing),
        label = "chat-composer-panel-height",
    )
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(animatedHeight)
            .clipToBounds(),
        contentAlignment = Alignment.TopStart,
    ) {
        AnimatedVisibility(
            visible = panel == ChatComposerPanel.EMOJI,
            enter = fadeIn(tween(durationMillis = ComposerPanelFadeAnimationMs)),
            exit = fadeOut(tween(durationMillis = ComposerPanelFadeAnimationMs)),
        ) {
            // The panel keeps its fixed height apart from the animated box. It is aligned to the
            // top and revealed by the clip as the box opens.
            EmojiPanel(
                EmojiPanelDefaults.Chat,
                onEmoji,
                Modifier
                    .fillMaxWidth()
                    .height(emojiPanelHeight)
                    .testTag("chat_emoji_panel"),
                onBeiXiaoBaoEmoji,
            )
        }
        AnimatedVisibility(
            visible = panel == ChatComposerPanel.MORE,
            enter = fadeIn(tween(durationMillis = ComposerPanelFadeAnimationMs)),
            exit = fadeOut(tween(durationMillis = ComposerPanelFadeAnimationMs)),
        ) {
            MoreMessagePanel(mediaBusy, showOrders, onPickImage, onPickVideo, onOpenOrders)
        }
    }
}

private fun keyboardContentHeightPx(
    imeInsets: WindowInsets,
    density: Density,
    navigationBarInsets: WindowInsets,
): Int = with(density) {
    // Counts only the part of the keyboard above the navigation bar, floored at zero. An IME inset
    // of 900 px with a 48 px navigation bar gives 852. A hidden keyboard gives max(0, -48) = 0.
    maxOf(0, imeInsets.getBottom(this) - navigationBarInsets.getBottom(this))
}

@Composable
internal fun chatComposerFloatingBottomInsets(
    fallbackHeight: Dp,
    isKeyboardVisible: Boolean,
    keyboardTopInsetPx: Int,
    overlayBottomInsetPx: Int,
): WindowInsets {
    val overlayBottomInset = WindowInsets(bottom = overlayBottomInsetPx)
    return if (isKeyboardVisible) {
        // union keeps the larger bottom value and exclude subtracts, floored at zero. An overlay
        // of 120, an IME of 900 and a keyboardTopInsetPx of 48 give 852.
        overlayBottomInset.union(WindowInsets.ime).exclude(WindowInsets(bottom = keyboardTopInsetPx))
    } else {
        // Without a keyboard, the inset is the larger of the overlay inset and fallbackHeight.
        overlayBottomInset.union(WindowInsets(bottom = fallbackHeight))
    }
}

/*
 * Provides two private composables for the chat input area: a clickable icon whose touch box is
 * larger than its drawn image, and a fixed-height row of image, video and optional order actions.
 * The row takes its busy state from the caller, so every action is disabled and a spinner is shown
 * for as long as the caller keeps mediaBusy true. Neither composable holds state of its own; each
 * tap is forwarded through a callback.
 */

/**
 * Only the busy spinner uses this colour, so changing AppColors.actionGold recolours it.
 */

@Composable
private fun ComposerIcon(
    icon: DrawableResource,
    description: String,
    modifier: Modifier = Modifier,
    touchSize: Dp = 34.dp,
    onClick: () -> Unit
) {
    // The click target is touchSize (34 dp by default) while the image stays 28 dp, which leaves 3
    // dp of extra tappable margin on each side around the icon.
    Box(
        modifier = modifier
            .size(touchSize)
            .noRippleClickable(onClick),
        contentAlignment = Alignment.Center
    ) {
        Image(
            painter = painterResource(icon),
            contentDescription = description,
            modifier = Modifier.size(28.dp)
        )
    }
}

// Panel of media and order actions; shows a progress indicator while media is busy.
@Composable
private fun MoreMessagePanel(
    mediaBusy: Boolean,
    showOrders: Boolean = false,
    onPickImage: () -> Unit,
    onPickVideo: () -> Unit,
    onOpenOrders: () -> Unit = {}
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(132.dp)
            .background(Color(0xFFF8F8F8))
            .padding(AppSpacing.large),
        horizontalArrangement = Arrangement.spacedBy(AppSpacing.section),
        verticalAlignment = Alignment.Top
    ) {
        // Every action gets the same enabled value, so while mediaBusy is true all of them,
        // including orders, receive enabled = false.
        MoreMessageAction(
            icon = Res.drawable.figma_image_source_gallery_vector,
            label = "图片",
            enabled = !mediaBusy,
            onClick = onPickImage
        )
        MoreMessageAction(
            icon = Res.drawable.figma_mine_profile_video_vector,
            label = "视频",
            enabled = !mediaBusy,
            onClick = onPickVideo
        )
        // Orders appears only when the caller opts in, and onOpenOrders defaults to a no-op so
        // callers without orders can leave it out.
        if (showOrders) {
            MoreMessageAction(
                icon = Res.drawable.figma_mine_order_vector,
                label = "订单",
                enabled = !mediaBusy,
                onClick = onOpenOrders
            )
        }
        // The spinner is added as the last item of the row, after the actions rather than over
        // them, and is spaced like them.
        if (mediaBusy) {
            CircularProgressIndicator(
                modifier = Modifier.size(AppSizes.progress),
                color = ChatGold
            )
        }
    }
}

/*
 * Renders a group-chat invitation as a tappable card inside a private chat, using only an
 * ImMessage's customPayload map and senderName. The top row shows the group avatar, the group name
 * and a subtitle about who invited whom. A full-width divider follows, then a footer with a fixed
 * label and an action label. The isMine flag switches both the subtitle and the action text, and a
 * tap anywhere on the card calls onClick through noRippleClickable.
 */

@Composable
private fun GroupInviteMessageCard(
    message: ImMessage,
    isMine: Boolean,
    onClick: () -> Unit,
) {
    // The ifBlank handles a present-but-blank value and the elvis handles a missing key, so both
    // cases show the default group label.
    val groupName = message.customPayload["groupName"]?.ifBlank { "群聊" } ?: "群聊"
    // The name is resolved in order: payload ownerName if not blank, then senderName if not blank,
    // then the default label. For example, ownerName = "" and senderName = "A" gives "A". The same
    // fallback appears on both branches so a blank key and a missing key behave alike.
    val ownerName = message.customPayload["ownerName"]?.ifBlank {
        message.senderName.ifBlank { "好友" }
    } ?: message.senderName.ifBlank { "好友" }
    // widthIn caps the card at 248 dp. Clip comes before background so the surface colour takes
    // the card shape.
    Column(
        modifier = Modifier
            .widthIn(max = 248.dp)
            .clip(AppShapes.card)
            .background(AppColors.surface)
            .noRippleClickable(onClick = onClick),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(AppSpacing.medium),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            val groupAvatarUrl = message.customPayload["groupAvatarUrl"]
            Box(
                modifier = Modifier
                    .size(44.dp)
                    .clip(AppShapes.card)
                    .background(ChatOwnerBackground),
                contentAlignment = Alignment.Center,
            ) {
                // isNullOrBlank treats a missing key and an empty URL alike, so either case falls
                // back to the tinted vector icon.
                if (!groupAvatarUrl.isNullOrBlank()) {
                    AsyncImage(
                        model = groupAvatarUrl,
                        contentDescription = "群头像",
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop,
                    )
                } else {
                    Icon(
                        painter = painterResource(Res.drawable.figma_message_group_vector),
                        contentDescription = null,
                        modifier = Modifier.size(AppSizes.icon),
                        tint = ChatOwnerText,
                    )
                }
            }
            Spacer(modifier = Modifier.width(AppSpacing.small))
            // weight(1f) gives the text column the width left after the avatar and spacer. This
            // lets maxLines = 1 with an ellipsis cut off long names inside the card.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = groupName,
                    color = ChatTextDark,
                    style = AppTypography.sectionTitle,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Spacer(modifier = Modifier.height(AppSpacing.tiny))
                // Own messages say you invited the other party. Received messages name the inviter
                // resolved above.
                Text(
                    text = if (isMine) "你邀请对方加入群聊" else "$ownerName 邀请你加入群聊",
                    color = ChatTextHint,
                    style = AppTypography.hint,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        // A plain box stands in as the divider: full width, with AppBorders.divider as its
        // thickness.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(AppBorders.divider)
                .background(ChatDivider),
        )
        // SpaceBetween pins the fixed caption to the left edge and the action label to the right
        // edge.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = AppSpacing.medium, vertical = AppSpacing.compact),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = "群聊邀请",
                color = ChatTextHint,
                style = AppTypography.hint,
            )
            // The sender sees an enter-group action and the receiver sees a view-invitation
            // action. Both use the gold accent colour.
            Text(
                text = if (isMine) "进入群聊" else "查看邀请",
                color = ChatOwnerText,
                style = AppTypography.hint,
            )
        }
    }
}

/*
 * Turns custom chat messages into business card presentations and draws the small icon tiles used
 * for extra message actions. A shortcut or order card is chosen from customType and the payload
 * "kind", and it is only treated as usable when schema is "1" and the client type is accepted by
 * isKmpBusinessClientType. businessShortcutRoute maps shortcut codes or order types to route
 * strings, and businessLabel maps the same keys to display titles, with a generic fallback.
 */

@Composable
private fun MoreMessageAction(
    icon: DrawableResource,
    label: String,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    // The fixed 58.dp width keeps tiles in a row evenly spaced. A disabled tile gets no click
    // modifier, so taps are ignored, but it looks the same as an enabled one.
    Column(
        modifier = Modifier
            .width(58.dp)
            .then(if (enabled) Modifier.noRippleClickable(onClick = onClick) else Modifier),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            modifier = Modifier
                .size(48.dp)
                .clip(AppShapes.largeCard)
                .background(AppColors.surface),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                painter = painterResource(icon),
                contentDescription = label,
                modifier = Modifier.size(AppSizes.icon),
                tint = ChatTextDark,
            )
        }
        Spacer(Modifier.height(AppSpacing.compact))
        Text(label, color = ChatTextDark, style = AppTypography.compactAction)
    }
}

/**
 * Shortcut types are checked first, so a message matching them never reaches the order branch. Any
 * other customType, or "order" with an unknown kind, yields null.
 */
private fun ImMessage.businessMessagePresentation(): BusinessMessagePresentation? {
    // A missing "kind" becomes an empty string, so a plain "order" message matches neither
    // subtype.
    val payloadKind = customPayload["kind"].orEmpty()
    val shortcut = customType == "business_shortcut" || (customType == "order" && payloadKind == "shortcut")
    if (shortcut) {
        val target = customerBusinessNavigation(customPayload)
        val shortcutValid = customPayload["schema"] == "1" &&
            isKmpBusinessClientType(customPayload["clientType"])
        return BusinessMessagePresentation(
            title = customPayload["title"].orEmpty().ifBlank { businessLabel(customPayload["code"], customPayload["orderType"]) },
            detail = customPayload["summary"].orEmpty(),
            action = if (shortcutValid && target != null) {
                "点击前往"
            } else if ((customPayload["expiresAt"]?.toLongOrNull() ?: Long.MAX_VALUE) <= currentTimeMillis()) {
                "已过期"
            } else {
                "暂不可用"
            },
            route = target?.route,
            navigation = target,
        )
    }
    val orderMessage = customType == "business_order" || (customType == "order" && payloadKind == "business_order")
    if (!orderMessage) return null
    // Falls back to the order ID when orderNo is blank. For example, orderId "42" gives "ID 42".
    // If both are blank the result is empty, and the subtitle then shows the unavailable text.
    val orderNo = customPayload["orderNo"].orEmpty().ifBlank {
            customPayload["orderId"].orEmpty().takeIf(String::isNotBlank)?.let { "ID $it" }.orEmpty()
        }
    val orderValid = customPayload["schema"] == "1" &&
        isKmpBusinessClientType(customPayload["clientType"])
    // Order cards always carry a null route and no target, so they never navigate.
    return BusinessMessagePresentation(
        title = if (orderValid) businessLabel(null, customPayload["orderType"]) else "订单信息不可用",
        detail = if (orderValid && orderNo.isNotBlank()) "订单号：$orderNo" else "该订单卡片暂不可用",
        action = null,
        route = null,
    )
}

/**
 * Only these two exact values pass. Null or any other string returns false.
 */
fun isKmpBusinessClientType(clientType: String?): Boolean = clientType == "kmp_app" || clientType == "app"

// "order" resolves by order type first; any other selector resolves by shortcut code first.
fun businessShortcutRoute(code: String?, orderType: String?, selector: String?): String? {
    // Code wins over orderType when both are set. For example, with code "recharge" and orderType
    // "withdraw", selector "order" gives "wallet_records", while any other selector gives
    // "recharge".
    val key = code ?: orderType
    return when (selector) {
        "order" -> when (orderType ?: key) {
            "custom" -> "custom_factory_orders"
            "mallOrder" -> "order"
            "goldBarOrder" -> "order"
            "buyGoldInstant", "buyGoldTransfer" -> "order"
            "seckillOrder" -> "order/flash"
            "plateReservation", "plateExchangeOrder", "postalDeposit" -> "store_gold_order"
            "withdraw", "recharge" -> "wallet_records"
            else -> null
        }
        else -> when (key) {
            "customList" -> "custom_factory_orders"
            "mallOrderList" -> "order"
            "goldBarOrder" -> "order"
            "buyGoldInstantList" -> "order"
            "buyGoldTransferList" -> "order"
            "seckillOrderList" -> "order/flash"
            "plateReservationList" -> "store_gold_order"
            "recharge" -> "recharge"
            else -> null
        }
    }
}

/**
 * Code takes precedence, so shortcut titles use the code. Order titles pass a null code, so only
 * orderType decides, and unknown keys get the generic label.
 */
private fun businessLabel(code: String?, orderType: String?): String = when (code ?: orderType) {
    "customList" -> "定制订单"
    "mallOrderList" -> "商城订单"
    "goldBarOrder" -> "金条订单"
    "buyGoldInstantList" -> "买金秒到"
    "buyGoldTransferList" -> "补料订单"
    "seckillOrderList" -> "秒杀订单"
    "custom" -> "定制订单"
    "mallOrder" -> "商城订单"
    "buyGoldInstant" -> "买金秒到"
    "buyGoldTransfer" -> "补料订单"
    "seckillOrder" -> "秒杀订单"
    "plateReservation" -> "提货预约"
    "plateExchangeOrder" -> "提货订单"
    "withdraw" -> "提现记录"
    "recharge" -> "充值记录"
    else -> "业务办理"
}

/*
 * Renders a business message in the private chat as a card with an order icon, a bold title, an
 * optional two-line detail and an optional action label. The card is tappable only when the
 * presentation has a route. The action label's color shows whether the card reacts to a tap: gold
 * when a route exists, hint color otherwise.
 */

// Card for a business message; when it has a route, tapping it opens the linked
// customer business navigation, or the route itself if there is none.
@Composable
private fun BusinessMessageCard(
    presentation: BusinessMessagePresentation,
    onOpen: (String) -> Unit,
) {
    // Clipping comes before the background so the surface fill takes the card shape. The click
    // modifier comes before the padding so the padded area also takes taps.
    Row(
        modifier = Modifier
            .widthIn(max = 250.dp)
            .clip(AppShapes.card)
            .background(AppColors.surface)
            .then(presentation.route?.let { route ->
                Modifier.noRippleClickable {
                    val navigation = presentation.navigation
                    // Once a navigation is present, the route only decides whether the card can be
                    // tapped; it is not passed to onOpen.
                    if (navigation != null) openCustomerBusinessNavigation(navigation, onOpen) else onOpen(route)
                }
            } ?: Modifier)
            .padding(AppSpacing.medium),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The null content description marks the icon as decorative for accessibility.
        Image(painterResource(Res.drawable.side_icon_order), null, Modifier.size(42.dp))
        Spacer(Modifier.width(AppSpacing.small))
        // The weight lets the text take whatever width the 42dp icon and spacer leave inside the
        // 250dp cap.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text(presentation.title, color = ChatTextDark, fontWeight = FontWeight.Bold, style = AppTypography.sectionTitle)
            // A detail that is empty or only whitespace is skipped together with its spacer.
            if (presentation.detail.isNotBlank()) {
                Spacer(Modifier.height(AppSpacing.tiny))
                Text(presentation.detail, color = ChatTextHint, maxLines = 2, style = AppTypography.hint)
            }
            presentation.action?.let { action ->
                Spacer(Modifier.height(AppSpacing.tiny))
                Text(
                    action,
                    color = if (presentation.route != null) AppColors.textGold else ChatTextHint,
                    style = AppTypography.hint,
                )
            }
        }
    }
}

/*
 * Supplies shared pieces for the private chat screen: a full-screen black overlay for viewing
 * media with a corner close button, a tip pinned near the bottom, and click modifiers without a
 * ripple. The pure helpers make list layout choices from message timestamps and senders.
 * shouldShowTime adds a time separator after gaps of more than five minutes.
 * shouldMergeChatMessages joins consecutive text messages from one user that are at most five
 * minutes apart, comparing senders through sameUser. Avatar lookup falls back from the message
 * itself to the current user, then to the group member map or the conversation target.
 */

// ── 媒体图片预览（全屏查看图片）──────────────────────────────────────

@Composable
private fun MediaPreviewOverlay(
    onDismiss: () -> Unit,
    content: @Composable BoxScope.() -> Unit
) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black),
        contentAlignment = Alignment.Center
    ) {
        // Content is drawn first so that the close button declared after it stacks on top of the
        // media.
        content()

        // 关闭按钮
        Box(
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(AppSpacing.large)
                .size(38.dp)
                .clip(AppShapes.circle)
                .background(Color(0x99000000))
                .noRippleClickable(onDismiss),
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = "×",
                color = Color.White,
                style = AppTypography.largeSymbol,
                fontWeight = FontWeight.Light
            )
        }
    }
}

// ── Toast ─────────────────────────────────────────────────────────────────────

@Composable
private fun BoxScope.ToastMessage(message: String) {
    // The 72dp bottom padding lifts the tip above the bottom edge of the enclosing box.
    AppTip(
        message = message,
        modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = 72.dp)
    )
}

// ── 辅助函数 ──────────────────────────────────────────────────────────────────

/** 判断相邻消息间是否需要插入时间分隔（间隔超过 5 分钟）*/
internal fun shouldShowTime(messages: List<ImMessage>, index: Int): Boolean {
    // The first message always gets a separator, and index must lie within the bounds of messages.
    if (index == 0) return true
    // The comparison is strictly greater than 300000 ms, so a gap of exactly five minutes shows no
    // separator.
    return messages[index].timestamp - messages[index - 1].timestamp > 5 * 60 * 1000L
}

/** 合并连续同侧文本消息样式：同发送者且 5 分钟内只在左侧/右侧连续显示。 */
fun shouldMergeChatMessages(previous: ImMessage, current: ImMessage): Boolean {
    val interval = current.timestamp - previous.timestamp
    // The range starts at 0, so a message timestamped earlier than its predecessor is never
    // merged, while a gap of exactly 300000 ms still merges.
    return previous.type == ImMessageType.TEXT &&
        current.type == ImMessageType.TEXT &&
        sameUser(previous.senderId, current.senderId) &&
        interval in 0..ChatMessageMergeWindowMs
}

/** 解析消息气泡头像 URL，优先使用本条消息自带头像 */
fun resolveChatMessageAvatarUrl(
    message: ImMessage,
    isMine: Boolean,
    currentUserAvatarUrl: String?,
    target: ImTarget,
    groupMemberAvatarUrls: Map<Long, String>
): String? {
    message.senderAvatarUrl?.takeIf { it.isNotBlank() }?.let { return it }
    // For your own messages, a blank current avatar returns null without trying the group map or
    // the target.
    if (isMine) return currentUserAvatarUrl?.takeIf { it.isNotBlank() }

    return if (target.scene == ImScene.GROUP) {
        // Group avatars are keyed by the normalized id, and an id that normalizeImUserId maps to
        // null yields no avatar.
        normalizeImUserId(message.senderId)?.let { userId -> groupMemberAvatarUrls[userId]?.takeIf { it.isNotBlank() } }
    } else {
        target.avatarUrl?.takeIf { it.isNotBlank() }
    }
}

/** 将毫秒时间戳格式化为 HH:MM 文本 */
internal fun formatChatTime(timestamp: Long): String {
    // Zero or negative timestamps render as empty text.
    if (timestamp <= 0L) return ""
    val minutes = timestamp / 60_000 + 8 * 60
    // Hours and minutes come from plain division of the epoch milliseconds, shifted to UTC+8 as
    // the other message times are. For example, 3723000 ms gives 62 minutes, plus 480 is 542,
    // which is hour 9 and minute 2, so the text is "09:02".
    val hour = (minutes / 60) % 24
    val minute = minutes % 60
    return "${hour.toString().padStart(2, '0')}:${minute.toString().padStart(2, '0')}"
}

/** 去掉环境前缀后比较两个用户 ID 是否为同一用户 */
internal fun sameUser(left: String?, right: String?): Boolean {
    fun normalize(id: String?): String = id.orEmpty()
        .removePrefix("formal-")
        .removePrefix("test-")
        .removePrefix("local-")

    // Two null or blank ids never count as the same user. Prefixes are stripped in order, so
    // "test-42" and "local-42" match.
    return normalize(left).isNotBlank() && normalize(left) == normalize(right)
}

private fun ImMessage.mediaAspectRatio(fallback: Float): Float {
    return when {
        // For example, 1920x1080 gives about 1.78, which is clamped to 1.6, and a zero width or
        // height uses the fallback.
        mediaWidth > 0 && mediaHeight > 0 -> (mediaWidth.toFloat() / mediaHeight.toFloat()).coerceIn(0.72f, 1.6f)
        else -> fallback
    }
}

// ── 可点击辅助修饰符 ──────────────────────────────────────────────────────────

@Composable
private fun Modifier.retryIfFailed(status: ImMessageStatus, onRetry: () -> Unit): Modifier =
    if (status.canRetry) noRippleClickable(onRetry) else this

/**
 * Remembering the interaction source keeps it stable across recompositions, and a null indication
 * removes the ripple.
 */
@Composable
private fun Modifier.noRippleClickable(onClick: () -> Unit): Modifier {
    return clickable(
        interactionSource = remember { MutableInteractionSource() },
        indication = null,
        onClick = onClick
    )
}
