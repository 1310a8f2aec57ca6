/*
 * Shows another user's personal page and the safety flow for reporting or blocking them. It
 * renders the view model's state, sends Init whenever userId changes, and routes one-off effects
 * either to the snackbar or to a result dialog. A load-more flag is derived from the list layout
 * and sent as a LoadMore event. Scaled content sits above the home bottom bar. Over it are layered
 * a medal dialog, the snackbar and a three-step dialog chain: action menu, then confirmation, then
 * result.
 */
package com.garderex.userapp.feature.mine

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.garderex.userapp.core.ui.AppConfirmDialog
import com.garderex.userapp.core.ui.AppDialogAction
import com.garderex.userapp.core.ui.AppSnackbarHost
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.domain.model.canReportOrBlockUser
import com.garderex.userapp.feature.main.HomeBottomBar

private const val PROFILE_DESIGN_WIDTH = 390f

private val ProfileGold = AppColors.actionGold
private val ProfileText = AppColors.textPrimary
private val ProfileGray = AppColors.textHint
/**
 * Light gray fill painted behind the whole screen, including the area under the bottom bar.
 */
private val ProfilePage = Color(0xFFF5F5F5)

/**
 * Cover heights repeat every four indices, and mod keeps negative indices in 0..3. For example,
 * index 5 gives 1 and so 155.dp, while index -1 gives 3 and so 210.dp.
 */
fun creatorNoteCoverHeight(index: Int): Dp = when (index.mod(4)) {
    0 -> 220.dp
    1 -> 155.dp
    2 -> 160.dp
    else -> 210.dp
}

@Composable
fun UserPersonalScreen(
    viewModel: UserPersonalViewModel,
    userId: Long,
    onBack: () -> Unit = {},
    onArticleClick: (Long) -> Unit = {},
    onPrivateChat: (Long, String, String?) -> Unit = { _, _, _ -> },
    onOpenShowcase: (Long) -> Unit = {},
    onOpenLiveActivity: (Long) -> Unit = {},
    onOpenFansGroup: (Long) -> Unit = {},
    onMainTabSelect: (Int) -> Unit = {},
    onPublish: () -> Unit = {},
) {
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    val snackbarHostState = remember { SnackbarHostState() }
    val listState = rememberLazyListState()
    // Keyed on the viewed and signed-in user ids, so the flag resets to false when either changes
    // and an open menu does not carry over to another profile.
    var showUserActions by remember(uiState.userId, uiState.currentUserId) { mutableStateOf(false) }
    // Keyed the same way, so a pending report or block confirmation is dropped when the profile or
    // account changes.
    var safetyAction by remember(uiState.userId, uiState.currentUserId) { mutableStateOf<PersonalSafetyAction?>(null) }
    // Not keyed, so a completed-action result stays up until the user acknowledges it, even if the
    // ids change.
    var safetyResult by remember { mutableStateOf<PersonalSafetyResult?>(null) }
    // The status bar effect is told whether the first list item, the cover, is still the topmost
    // visible item.
    UserPersonalStatusBarEffect(scrollAboveCover = listState.firstVisibleItemIndex == 0)
    // Keyed on the userId parameter rather than state, so Init is sent once on entry and again
    // each time a different user is passed.
    LaunchedEffect(userId) { viewModel.sendEvent(UserPersonalEvent.Init(userId)) }
    // Effects are handled one at a time, and showSnackbar suspends until its snackbar is gone. Any
    // later effect, including a safety result, therefore waits until that snackbar finishes.
    LaunchedEffect(viewModel) {
        viewModel.effect.collect { effect ->
            when (effect) {
                is UserPersonalEffect.ShowSnackbar -> snackbarHostState.showSnackbar(effect.text)
                is UserPersonalEffect.SafetyActionCompleted -> safetyResult = effect.result
            }
        }
    }
    // Listing the loading-related fields as keys rebuilds the derived state whenever any of them
    // changes.
    val shouldLoadMore by remember(
        listState,
        uiState.articles.size,
        uiState.hasMore,
        uiState.loading,
        uiState.refreshing,
        uiState.loadingMore,
        uiState.loadMoreError,
    ) {
        derivedStateOf {
            val layout = listState.layoutInfo
            val lastVisible = layout.visibleItemsInfo.lastOrNull()
            // With no visible item, the index becomes -1 and the bottom becomes Int.MIN_VALUE.
            // keepLoadingAvailable is true only once the list has moved off its very top, by item
            // index or by pixel offset.
            shouldAutoLoadMineNotes(
                lastVisibleIndex = lastVisible?.index ?: -1,
                lastVisibleBottomPx = lastVisible?.let { item -> item.offset + item.size } ?: Int.MIN_VALUE,
                totalItemsCount = layout.totalItemsCount,
                viewportEndPx = layout.viewportEndOffset,
                notesCount = uiState.articles.size,
                keepLoadingAvailable = listState.firstVisibleItemIndex > 0 || listState.firstVisibleItemScrollOffset > 0,
                hasMore = uiState.hasMore,
                loading = uiState.loading,
                refreshing = uiState.refreshing,
                loadingMore = uiState.loadingMore,
                hasLoadMoreError = uiState.loadMoreError != null,
            )
        }
    }
    // The effect restarts only when the boolean changes, so LoadMore is sent once per
    // false-to-true transition rather than on every frame while it stays true.
    LaunchedEffect(shouldLoadMore) {
        if (shouldLoadMore) viewModel.sendEvent(UserPersonalEvent.LoadMore)
    }
    // The medal is null unless showMedalDialog is set, which hides the dialog even when a selected
    // medal is still kept in state.
    val selectedMedal = uiState.selectedMedal.takeIf { uiState.showMedalDialog }

    Box(
        modifier = Modifier
        .fillMaxSize()
        .background(ProfilePage)
        .testTag("user_personal_screen"),
        contentAlignment = Alignment.TopStart,
    ) {
        Column(Modifier.fillMaxSize()) {
            // weight(1f) gives the scaled content all the height left over after the bottom bar is
            // measured.
            UserPersonalDesignScale(Modifier.fillMaxWidth().weight(1f)) {
                UserPersonalContent(
                    viewModel = viewModel,
                    uiState = uiState,
                    listState = listState,
                    onBack = onBack,
                    onPrivateChat = onPrivateChat,
                    onOpenShowcase = onOpenShowcase,
                    onOpenLiveActivity = onOpenLiveActivity,
                    onOpenFansGroup = onOpenFansGroup,
                    onArticleClick = onArticleClick,
                    onMoreClick = { showUserActions = true },
                    userId = userId,
                )
            }
            // Tab 4 is always shown as selected on this page.
            HomeBottomBar(
                selectedTab = 4,
                onTabSelect = onMainTabSelect,
                onPublish = onPublish,
            )
        }

        // Dismissal goes through the view model event rather than local state, so the medal dialog
        // closes only after the view model updates uiState.
        selectedMedal?.let { medal ->
            PersonalMedalDialog(medal = medal, onDismiss = { viewModel.sendEvent(UserPersonalEvent.DismissMedal) })
        }
        // The 72.dp bottom padding keeps snackbars clear of the bottom bar.
        AppSnackbarHost(
            hostState = snackbarHostState,
            modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = 72.dp),
        )
        // The confirm button maps to REPORT and the extra action maps to BLOCK. Both close the
        // menu before storing the pending action, so only one dialog is shown at a time.
        if (showUserActions) {
            val canAct = canReportOrBlockUser(uiState.currentUserId, uiState.userId)
            if (canAct) {
                AppConfirmDialog(
                    title = "用户操作",
                    confirmText = "举报",
                    cancelText = "取消",
                    onConfirm = {
                        showUserActions = false
                        safetyAction = PersonalSafetyAction.REPORT
                    },
                    onDismiss = { showUserActions = false },
                    action = AppDialogAction(
                        text = "屏蔽该用户",
                        onClick = {
                            showUserActions = false
                            safetyAction = PersonalSafetyAction.BLOCK
                        },
                    ),
                )
            }
        }
        // Permission is re-checked on every recomposition. Confirming sends the event and clears
        // the pending action, and the outcome returns later as a SafetyActionCompleted effect.
        safetyAction?.takeIf { canReportOrBlockUser(uiState.currentUserId, uiState.userId) }?.let { action ->
            AppConfirmDialog(
                title = if (action == PersonalSafetyAction.BLOCK) "确认屏蔽" else "确认举报",
                message = if (action == PersonalSafetyAction.BLOCK) "屏蔽后，该用户发布的内容将从当前账号的页面中隐藏。" else "确认举报该用户吗？",
                confirmText = "确认",
                cancelText = "取消",
                onConfirm = {
                    viewModel.sendEvent(UserPersonalEvent.ConfirmSafetyAction(action))
                    safetyAction = null
                },
                onDismiss = { safetyAction = null },
                onCancel = { safetyAction = null },
            )
        }
        // onDismiss does nothing, so back or an outside tap cannot close this dialog and only the
        // confirm button clears it. A BLOCKED result also leaves the page through onBack.
        safetyResult?.let { result ->
            AppConfirmDialog(
                title = if (result == PersonalSafetyResult.BLOCKED) "已屏蔽该用户" else "举报已提交",
                message = if (result == PersonalSafetyResult.BLOCKED) "该用户内容已从你的页面中隐藏。" else "感谢反馈，我们会在24小时内处理。",
                confirmText = "知道了",
                cancelText = null,
                onConfirm = {
                    if (result == PersonalSafetyResult.BLOCKED) {
                        safetyResult = null
                        onBack()
                    } else {
                        safetyResult = null
                    }
                },
                onDismiss = {},
            )
        }
    }
}
