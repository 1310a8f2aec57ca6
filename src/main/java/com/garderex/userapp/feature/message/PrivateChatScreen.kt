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

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import coil3.compose.AsyncImage
import com.garderex.userapp.core.im.ImMessage
import com.garderex.userapp.core.im.ImScene
import com.garderex.userapp.core.im.normalizeImUserId
import com.garderex.userapp.core.platform.NetworkVideoPlayer
import com.garderex.userapp.core.ui.AppConfirmDialog
import com.garderex.userapp.core.ui.AppPageScaffold
import com.garderex.userapp.core.ui.AppPageSystemBars
import com.garderex.userapp.core.ui.AppTopBarDefaults
import com.garderex.userapp.core.ui.dismissKeyboardOnOutsideTap
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography
import com.garderex.userapp.core.util.AppLog
import com.garderex.userapp.domain.model.canReportOrBlockUser
import com.garderex.userapp.navigation.AppRoutes
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import org.jetbrains.compose.resources.painterResource
import userapp.shared.generated.resources.Res
import userapp.shared.generated.resources.figma_chat_menu_vector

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
private val ChatTextHint = AppColors.textHint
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
    val consultationInputNotice = imsState?.value?.let { inputBlockedNotice(it) }
    val listState = rememberLazyListState()
    var toast by remember { mutableStateOf<String?>(null) }
    var mediaPreview by remember { mutableStateOf<String?>(null) }
    var videoPreview by remember { mutableStateOf<String?>(null) }
    // Keyed on the current user id, so the order picker resets to closed whenever the signed-in
    // user changes or becomes null.
    var showCustomerOrders by remember(state.currentUser?.id) { mutableStateOf(false) }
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
    // Restarting on a user-id change cancels the running collection and starts a new one. Effect
    // types not matched below are ignored.
    LaunchedEffect(viewModel, state.currentUser?.id) {
        viewModel.effect.collect { effect ->
            when (effect) {
                is ChatEffect.GroupCreated -> onOpenGroup(effect.conversationId, effect.groupName)
                is ChatEffect.TargetUnavailable -> onGroupUnavailable()
                is ChatEffect.ShowToast -> toast = effect.message
                else -> Unit
            }
        }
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
                    CustomerServiceChatActions(
                        state = state,
                        onEvent = viewModel::sendEvent,
                    )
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
            actions = topBarActions,
            layout = AppTopBarDefaults.custom(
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
                ChatComposerBar(
                    state = state,
                    inputNotice = consultationInputNotice,
                    isStandardChat = isStandardChat,
                    onEvent = viewModel::sendEvent,
                    onNavigateBusiness = onNavigateBusiness,
                    onShowCustomerOrders = { showCustomerOrders = true },
                    onToast = { toast = it },
                )
            },
            contentWindowInsets = WindowInsets(0, 0, 0, 0),
            maxContentWidth = if (isStandardChat) 390.dp else null,
            systemBars = AppPageSystemBars(statusBarHeight = 44.dp),
        ) { padding ->
            ChatListContent(
                state = state,
                listState = listState,
                padding = padding,
                isStandardChat = isStandardChat,
                fallbackAvatar = fallbackAvatar,
                onDismissKeyboard = dismissKeyboard,
                onEvent = viewModel::sendEvent,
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
                NetworkVideoPlayer(url, Modifier.fillMaxSize())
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
                    viewModel.sendEvent(ChatEvent.ReportMessage(message))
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
                    viewModel.sendEvent(ChatEvent.HandleGroupJoinDecision(message, accepted = true))
                },
                { joinTarget = null },
                dismissText = "拒绝",
                onDismiss = { joinTarget = null },
            )
        }
    }
}
