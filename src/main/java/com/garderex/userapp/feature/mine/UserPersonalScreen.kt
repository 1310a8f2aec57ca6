/*
 * Shows another user's personal page and the safety flow for reporting or blocking them. It
 * renders the view model's state, sends Init whenever userId changes, and routes one-off effects
 * either to the snackbar or to a result dialog. A load-more flag is derived from the list layout
 * and sent as a LoadMore event. Scaled content sits above the home bottom bar. Over it are layered
 * a medal dialog, the snackbar and a three-step dialog chain: action menu, then confirmation, then
 * result.
 */
package com.garderex.userapp.feature.mine

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import coil3.compose.AsyncImage
import com.garderex.userapp.core.ui.AppAlertDialog
import com.garderex.userapp.core.ui.AppConfirmDialog
import com.garderex.userapp.core.ui.AppDialogAction
import com.garderex.userapp.core.ui.AppSnackbarHost
import com.garderex.userapp.core.ui.CommonEmptyState
import com.garderex.userapp.core.ui.OfficialAccountBadge
import com.garderex.userapp.core.ui.appDesignDensity
import com.garderex.userapp.core.ui.theme.AppBorders
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppElevation
import com.garderex.userapp.core.ui.theme.AppShapes
import com.garderex.userapp.core.ui.theme.AppSizes
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography
import com.garderex.userapp.domain.model.Article
import com.garderex.userapp.domain.model.Medal
import com.garderex.userapp.domain.model.OtherUserProfile
import com.garderex.userapp.domain.model.UserSocialCount
import com.garderex.userapp.domain.model.canReportOrBlockUser
import com.garderex.userapp.domain.model.showUserFollowAction
import com.garderex.userapp.feature.main.HomeBottomBar
import java.util.Locale
import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.painterResource
import userapp.shared.generated.resources.Res
import userapp.shared.generated.resources.art_like
import userapp.shared.generated.resources.art_like_active
import userapp.shared.generated.resources.figma_mine_back_vector
import userapp.shared.generated.resources.figma_mine_profile_fans_vector
import userapp.shared.generated.resources.figma_mine_profile_video_vector
import userapp.shared.generated.resources.figma_mine_profile_header
import userapp.shared.generated.resources.figma_mine_profile_store_vector
import userapp.shared.generated.resources.figma_order_chat_vector
import userapp.shared.generated.resources.figma_tab_plus_vector
import userapp.shared.generated.resources.profile_more_horizontal_vector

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
    val safetyResultState = remember { mutableStateOf<PersonalSafetyResult?>(null) }
    var safetyResult by safetyResultState
    // The status bar effect is told whether the first list item, the dark cover, is still the
    // topmost visible item.
    UserPersonalStatusBarEffect(darkBackground = listState.firstVisibleItemIndex == 0)
    // Keyed on the userId parameter rather than state, so Init is sent once on entry and again
    // each time a different user is passed.
    LaunchedEffect(userId) { viewModel.sendEvent(UserPersonalEvent.Init(userId)) }
    // Effects are handled one at a time, and showSnackbar suspends until its snackbar is gone. Any
    // later effect, including a safety result, therefore waits until that snackbar finishes.
    LaunchedEffect(viewModel) {
        viewModel.effect.collect(UserPersonalEffectCollector(snackbarHostState, safetyResultState))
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
                selectedIndex = 4,
                onSelect = onMainTabSelect,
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
                    dismissText = "取消",
                    onConfirm = {
                        showUserActions = false
                        safetyAction = PersonalSafetyAction.REPORT
                    },
                    onDismissRequest = { showUserActions = false },
                    extraAction = AppDialogAction(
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
                dismissText = "取消",
                onConfirm = {
                    viewModel.sendEvent(if (action == PersonalSafetyAction.BLOCK) UserPersonalEvent.BlockUser else UserPersonalEvent.ReportUser)
                    safetyAction = null
                },
                onDismissRequest = { safetyAction = null },
            )
        }
        // onDismiss does nothing, so back or an outside tap cannot close this dialog and only the
        // confirm button clears it. A BLOCKED result also leaves the page through onBack.
        safetyResult?.let { result ->
            AppConfirmDialog(
                title = if (result == PersonalSafetyResult.BLOCKED) "已屏蔽该用户" else "举报已提交",
                message = if (result == PersonalSafetyResult.BLOCKED) "该用户内容已从你的页面中隐藏。" else "感谢反馈，我们会在24小时内处理。",
                confirmText = "知道了",
                dismissText = null,
                onConfirm = {
                    if (result == PersonalSafetyResult.BLOCKED) {
                        safetyResult = null
                        onBack()
                    } else {
                        safetyResult = null
                    }
                },
                onDismissRequest = {},
            )
        }
    }
}

/**
 * userId is used for the live-activity and fans-group callbacks, while the permission checks
 * compare the ids held in state.
 */
@Composable
private fun UserPersonalContent(
    viewModel: UserPersonalViewModel,
    uiState: UserPersonalState,
    listState: LazyListState,
    onBack: () -> Unit,
    onPrivateChat: (Long, String, String?) -> Unit,
    onOpenShowcase: (Long) -> Unit,
    onOpenLiveActivity: (Long) -> Unit,
    onOpenFansGroup: (Long) -> Unit,
    onArticleClick: (Long) -> Unit,
    onMoreClick: () -> Unit,
    userId: Long,
) {
    val model = viewModel
    val state = rememberUpdatedState(uiState)
    // Keyed on model so the lambda keeps its identity across recompositions, and a new one is made
    // only if the view model changes.
    val onRefresh = androidx.compose.runtime.remember(model) {
        { model.sendEvent(UserPersonalEvent.Refresh) }
    }
    // The spinner follows the refreshing flag, so it keeps showing until the view model clears
    // that flag after handling Refresh.
    PullToRefreshBox(
        isRefreshing = userPersonalState(state).refreshing,
        onRefresh = onRefresh,
        modifier = Modifier.fillMaxSize(),
        content = {
            val listModifier = Modifier.fillMaxSize()
            LazyColumn(
                modifier = listModifier,
                state = listState,
                content = {
                    item(key = "profile_header") {
                        val profile = userPersonalState(state).profile
                        val socialCount = userPersonalState(state).socialCount
                        // When canReportOrBlockUser is false, ProfileHeader receives null instead
                        // of a report action. The remember inside the branch is tracked by its
                        // position in the composition, so switching branches drops it.
                        val reportAction = if (canReportOrBlockUser(userPersonalState(state).currentUserId, userPersonalState(state).userId)) {
                            onMoreClick
                        } else {
                            null
                        }
                        // As with reporting, the follow toggle is null whenever
                        // showUserFollowAction rejects the viewer and profile pair.
                        val toggleFollow = if (showUserFollowAction(
                            userPersonalState(state).currentUserId,
                            userPersonalState(state).userId
                        )) {
                            androidx.compose.runtime.remember(model) {
                                { model.sendEvent(UserPersonalEvent.ToggleFollow) }
                            }
                        } else {
                            null
                        }
                        // Keyed on the state holder rather than its value, so the lambda reads the
                        // latest profile at click time.
                        val privateChatAction = androidx.compose.runtime.remember(state, onPrivateChat) { { profilePrivateChat(onPrivateChat, state) } }
                        val showcaseAction = androidx.compose.runtime.remember(state, onOpenShowcase) { { profileMerchantClick(onOpenShowcase, state) } }
                        // Takes the userId parameter, not the id in state, so these open the pages
                        // of the id the screen was given.
                        val liveActivityAction = androidx.compose.runtime.remember(onOpenLiveActivity, userId) { { liveActivityClick(onOpenLiveActivity, userId) } }
                        val fansGroupAction = androidx.compose.runtime.remember(onOpenFansGroup, userId) { { fansGroupClick(onOpenFansGroup, userId) } }
                        // The tapped medal is carried inside the ShowMedal event.
                        val onMedalClick = androidx.compose.runtime.remember(model) { { medal: Medal ->
                            model.sendEvent(UserPersonalEvent.ShowMedal(medal))
                        }
                        }
                        ProfileHeader(
                            profile,
                            socialCount,
                            onBack,
                            reportAction,
                            toggleFollow,
                            privateChatAction,
                            showcaseAction,
                            liveActivityAction,
                            fansGroupAction,
                            onMedalClick,
                            userPersonalState(state).isLiveAnchor,
                        )
                    }
                    stickyHeader(key = "content_tabs") {
                        val tabsModifier = Modifier
                            .fillMaxWidth()
                            .background(AppColors.surface)
                        // The surface background keeps the pinned tabs opaque over list rows that
                        // scroll beneath them.
                        Column(tabsModifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start, content = {
                            // Once the header has scrolled away, pad the pinned tabs below the status bar
                            if (listState.firstVisibleItemIndex > 0) {
                                Spacer(modifier = Modifier.fillMaxWidth().height(UserPersonalLayout.statusBarHeight))
                            }
                            val onTabSelected = androidx.compose.runtime.remember(model) {
                                { tab: MineNoteTab ->
                                    model.sendEvent(UserPersonalEvent.SelectTab(tab))
                                }
                            }
                            ProfileTabs(userPersonalState(state).selectedTab, onTabSelected)
                        })
                    }
                    item(key = "content") {
                        ProfileNotesItem(onArticleClick, model, state)
                    }
                }
            )
        }
    )
}

/**
 * Reading value inside a composable subscribes that composable to later changes of the state.
 */
private fun getBooleanState(state: MutableState<Boolean>): Boolean = state.value

/**
 * Writing value schedules recomposition of every composable that read it.
 */
private fun setBooleanState(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getSafetyAction(state: MutableState<PersonalSafetyAction>): PersonalSafetyAction = state.value

private fun getSafetyResult(state: MutableState<PersonalSafetyResult>): PersonalSafetyResult = state.value

private fun userPersonalState(state: State<UserPersonalState>): UserPersonalState = state.value

private fun profilePrivateChat(onPrivateChat: (Long, String, String?) -> Unit, state: State<UserPersonalState>) {
    // Before a profile has loaded, the tap does nothing.
    val profile = userPersonalState(state).profile ?: return
    onPrivateChat(profile.id, profile.nickname, profile.avatarUrl)
}

// Only positive merchant ids are opened
private fun profileMerchantClick(onMerchantClick: (Long) -> Unit, state: State<UserPersonalState>) {
    // A null profile or a null merchantId also skips the call. For example, merchantId 0 is
    // ignored and 42 opens.
    userPersonalState(state).profile?.merchantId?.takeIf { it > 0L }?.let(onMerchantClick)
}

/**
 * Forwards the screen's userId unchanged.
 */
private fun liveActivityClick(onOpenLiveActivity: (Long) -> Unit, userId: Long) {
    onOpenLiveActivity(userId)
}

/**
 * Forwards the screen's userId unchanged.
 */
private fun fansGroupClick(onOpenFansGroup: (Long) -> Unit, userId: Long) {
    onOpenFansGroup(userId)
}

// Notes section item of the personal screen's list.
@Composable
private fun LazyItemScope.ProfileNotesItem(onNoteClick: (Long) -> Unit, viewModel: UserPersonalViewModel, state: State<UserPersonalState>) {
    // The remembered lambdas keep the same instances across recompositions and are rebuilt only
    // when viewModel changes.
    ProfileNotesContent(
        state.value,
        onNoteClick,
        remember(viewModel) { { viewModel.sendEvent(UserPersonalEvent.Retry) } },
        remember(viewModel) { { viewModel.sendEvent(UserPersonalEvent.LoadMore) } }
    )
}

// Sends the confirmed safety action and closes the confirmation.
private fun confirmPersonalSafety(viewModel: UserPersonalViewModel, action: PersonalSafetyAction, safetyAction: MutableState<PersonalSafetyAction?>) {
    // Only BLOCK sends BlockUser, and every other action sends ReportUser.
    viewModel.sendEvent(if (action == PersonalSafetyAction.BLOCK) UserPersonalEvent.BlockUser else UserPersonalEvent.ReportUser)
    // The event is sent before the state is cleared, so the confirmation closes only after its
    // action has gone out.
    safetyAction.value = null
}

// Closes the safety result; leaves the screen after a block.
private fun dismissPersonalSafetyResult(result: PersonalSafetyResult?, onBlocked: () -> Unit, safetyResult: MutableState<PersonalSafetyResult?>) {
    // The result is cleared first, so the dialog is closed even if onBlocked leaves the screen;
    // results other than BLOCKED only dismiss.
    safetyResult.value = null
    if (result == PersonalSafetyResult.BLOCKED) onBlocked()
}

// Scales the content so that the available width matches a 390dp design width.
@Composable
private fun UserPersonalDesignScale(modifier: Modifier = Modifier.fillMaxWidth(), content: @Composable () -> Unit) {
    val density = LocalDensity.current
    BoxWithConstraints(modifier) {
        // For example, a 360dp-wide screen gives 360 / 390 ≈ 0.923, so design sizes shrink by
        // about 8%.
        val scale = maxWidth.value / PROFILE_DESIGN_WIDTH
        // This is rebuilt only when the real density or the measured width changes.
        val designDensity = remember(density, scale) { appDesignDensity(density, scale) }
        CompositionLocalProvider(LocalDensity provides designDensity) {
            content()
        }
    }
}

/**
 * The Box draws its children in order: the image, then a 55% black scrim over it, then the content
 * column on top.
 */
@Composable
private fun ProfileHeader(profile: OtherUserProfile?, count: UserSocialCount, onBack: () -> Unit, onMore: (() -> Unit)?, onToggleFollow: (() -> Unit)?, onPrivateChat: () -> Unit, onOpenShowcase: () -> Unit, onOpenLiveActivity: () -> Unit, onOpenFansGroup: () -> Unit, onMedalClick: (Medal) -> Unit, isLiveAnchor: Boolean = false) {
    Box(Modifier.fillMaxWidth().background(Color(0xFF21170D)).testTag("user_personal_header"), contentAlignment = Alignment.TopStart) {
        Image(painterResource(Res.drawable.figma_mine_profile_header), null, Modifier.matchParentSize(), alignment = Alignment.TopCenter, contentScale = ContentScale.FillWidth)
        Box(Modifier.matchParentSize().background(Color.Black.copy(alpha = 0.55f)))
        Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // This reserves the status bar height so the navigation row starts below it.
            Spacer(Modifier.fillMaxWidth().height(UserPersonalLayout.statusBarHeight))
            ProfileNavigation(onBack, onMore)
            ProfileContent(profile, count, onToggleFollow, onPrivateChat, onMedalClick)
            // The grid flag is true only for a positive merchantId, so a null profile or a null
            // merchantId counts as 0 and gives false.
            ProfileCommercialGrid((profile?.merchantId ?: 0L) > 0L, onOpenShowcase, onOpenLiveActivity, onOpenFansGroup, isLiveAnchor)
        }
    }
}

// Top bar with a back button and, when onMore is given, a more button.
@Composable
private fun ProfileNavigation(
    onBack: () -> Unit,
    onMore: (() -> Unit)?
) {
    // SpaceBetween pushes the two boxes to opposite padded edges, so the more icon always hugs the
    // right side.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(UserPersonalLayout.navigationHeight)
            .padding(horizontal = AppSpacing.large),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The 40dp box is twice the 20dp icon, widening the tap area, while CenterStart keeps the
        // glyph flush with the left padding.
        Box(
            modifier = Modifier
                .size(40.dp)
                .noRippleClickable(onBack)
                .testTag("user_personal_back"),
            contentAlignment = Alignment.CenterStart
        ) {
            // ColorFilter.tint repaints the vector white whatever fill colors the drawable itself
            // defines.
            Image(
                painter = painterResource(Res.drawable.figma_mine_back_vector),
                contentDescription = "返回",
                modifier = Modifier.size(20.dp),
                colorFilter = ColorFilter.tint(Color.White)
            )
        }

        // A null onMore emits nothing here, so no empty tap target is left on the right.
        onMore?.let {
            Box(
                modifier = Modifier
                    .size(40.dp)
                    .noRippleClickable(it)
                    .testTag("user_personal_more"),
                contentAlignment = Alignment.CenterEnd
            ) {
                // Unlike the back icon, no color filter is applied, so the drawable's own colors
                // show.
                Image(
                    painter = painterResource(Res.drawable.profile_more_horizontal_vector),
                    contentDescription = "更多",
                    modifier = Modifier.size(20.dp)
                )
            }
        }
    }
}

/**
 * A null profile means the data has not arrived yet. The header still renders, with fallback text
 * and empty optional parts.
 */
@Composable
private fun ProfileContent(
    profile: OtherUserProfile?,
    count: UserSocialCount,
    onToggleFollow: (() -> Unit)?,
    onPrivateChat: () -> Unit,
    onMedalClick: (Medal) -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(
                start = AppSpacing.relaxed,
                top = AppSpacing.large,
                end = AppSpacing.relaxed,
            ),
        verticalArrangement = Arrangement.spacedBy(AppSpacing.large),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(AppSpacing.large),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The online indicator is passed as false for every profile; no profile field feeds it.
            ProfileHeroAvatar(
                avatarUrl = profile?.avatarUrl,
                isOnline = false,
            )
            // weight(1f) gives the name and badge column all the width the avatar leaves over.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(AppSpacing.compact),
            ) {
                // While the profile is null, id is passed as null and isSvip evaluates to false,
                // because null == true is false.
                ProfileHeroNickname(
                    // A blank nickname shows a placeholder; a missing one shows the loading text.
                    nickname = profile?.nickname?.ifBlank { "未命名" } ?: "加载中...",
                    id = profile?.id,
                    isSvip = profile?.isSvip == true,
                )
                ProfileBadges(
                    profile = profile,
                    onMedalClick = onMedalClick,
                )
            }
        }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = AppSpacing.micro),
            horizontalArrangement = Arrangement.spacedBy(AppSpacing.section),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Each counter goes through formatSocialCount before display, so large numbers may be
            // shortened rather than shown raw.
            HeroStat(formatCreatorSocialCount(count.followCount), "关注", null)
            HeroStat(formatCreatorSocialCount(count.fansCount), "粉丝", null)
            HeroStat(formatCreatorSocialCount(count.likeAndCollect), "获赞与收藏", null)
        }
        ProfileHeroBio(
            signature = profile?.signature,
        )
        // The minimum height keeps this row the same size whether it holds one button or two.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = UserPersonalLayout.actionHeight),
            horizontalArrangement = Arrangement.spacedBy(UserPersonalLayout.actionGap),
            verticalAlignment = Alignment.Top,
        ) {
            // With a null callback only the message button is shown, so following cannot be
            // offered here without a handler.
            if (onToggleFollow != null) {
                // followMark drives three things together: when true the label reads as already
                // followed, with no icon and no fill; when false it shows the plus icon and a
                // filled style.
                ProfileActionButton(
                    label = if (count.followMark) "已关注" else "关注",
                    iconRes = if (count.followMark) null else Res.drawable.figma_tab_plus_vector,
                    filled = !count.followMark,
                    onClick = onToggleFollow,
                    modifier =
                        Modifier
                            .width(UserPersonalLayout.followButtonWidth)
                            .testTag("user_personal_follow"),
                )
            }
            // The message button is always present, and its test tag lets UI tests locate it.
            ProfileActionButton(
                label = "发消息",
                iconRes = Res.drawable.figma_order_chat_vector,
                filled = false,
                onClick = onPrivateChat,
                modifier = Modifier
                    .width(UserPersonalLayout.messageButtonWidth)
                    .testTag("user_personal_message"),
            )
        }
    }
}

/**
 * Accepts a null profile. That gives a null icon url, which the blank check treats the same as a
 * missing icon.
 */
@Composable
private fun ProfileBadges(
    profile: OtherUserProfile?,
    onMedalClick: (Medal) -> Unit,
) {
    val medals = profile?.medals ?: emptyList()
    val vipIconUrl = profile?.vipIconUrl
    // Only the VIP level icon is shown; it is hidden when the URL is missing or blank.
    if (!vipIconUrl.isNullOrBlank()) {
        ProfileHeroLevel(vipIconUrl)
    }
}

@Composable
private fun ProfileActionButton(
    label: String,
    iconRes: DrawableResource?,
    filled: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Modifier order matters here. The shadow is drawn before clipping so it is not cut off.
    // Clipping comes before the background so the fill takes the pill shape, and the click handler
    // covers the whole pill without a ripple.
    Row(
        modifier =
        modifier
            .heightIn(min = UserPersonalLayout.actionHeight)
            .shadow(
                elevation = if (filled) AppElevation.floating else AppElevation.none,
                shape = AppShapes.pill,
                ambientColor = Color(0x40FFD032),
                spotColor = Color(0x40FFD032),
            ).clip(AppShapes.pill)
            .background(if (filled) ProfileGold else Color.White.copy(alpha = 0.15f))
            .border(
                AppBorders.standard,
                if (filled) Color.Transparent else Color.White.copy(alpha = 0.35f),
                AppShapes.pill,
            ).noRippleClickable(onClick),
        horizontalArrangement = Arrangement.spacedBy(AppSpacing.compact, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The optional icon uses the same color rule as the text: dark on the gold fill, white on
        // the translucent fill.
        if (iconRes != null) {
            Image(
                painterResource(iconRes),
                null,
                modifier = Modifier.size(12.dp),
                colorFilter = ColorFilter.tint(if (filled) ProfileText else Color.White),
            )
        }
        Text(
            label,
            color = if (filled) ProfileText else Color.White,
            fontWeight = FontWeight.Bold,
            style = AppTypography.compactAction,
        )
    }
}

@Composable
private fun ProfileCommercialGrid(
    showShowcase: Boolean,
    onOpenShowcase: () -> Unit,
    onOpenLiveActivity: () -> Unit,
    onOpenFansGroup: () -> Unit,
    showLiveActivity: Boolean = false,
) {
    // The padding comes after horizontalScroll, so it belongs to the scrolled content. The side
    // gutters move with the tiles instead of staying fixed.
    Row(
        modifier =
        Modifier
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState())
            .padding(
                start = AppSpacing.relaxed,
                top = AppSpacing.small,
                end = AppSpacing.relaxed,
                bottom = AppSpacing.large,
            ),
        horizontalArrangement = Arrangement.spacedBy(AppSpacing.medium),
    ) {
        // Only merchants get the showcase tile and only anchors the live one. The fans group tile is always shown, and all
        // tiles are a fixed 140dp wide.
        if (showShowcase) {
            ProfileHeroGateway(
                Res.drawable.figma_mine_profile_store_vector,
                "商品橱窗",
                "查看商品",
                onOpenShowcase,
                Modifier.width(140.dp).testTag("user_personal_showcase"),
            )
        }
        // Anchors (the live activity call marks them) get the live activity tile.
        if (showLiveActivity) {
            ProfileHeroGateway(
                Res.drawable.figma_mine_profile_video_vector,
                "直播动态",
                "查看直播",
                onOpenLiveActivity,
                Modifier.width(140.dp).testTag("user_personal_live_activity"),
            )
        }
        ProfileHeroGateway(
            Res.drawable.figma_mine_profile_fans_vector,
            "粉丝群",
            "进入群聊",
            onOpenFansGroup,
            Modifier.width(140.dp).testTag("user_personal_fans_group"),
        )
    }
}

/**
 * A thin wrapper that attaches the tab test tag to ProfileNoteTabs. The selected tab and the
 * callback pass through unchanged.
 */
@Composable
private fun ProfileTabs(
    selected: MineNoteTab,
    onSelect: (MineNoteTab) -> Unit,
) {
    ProfileNoteTabs(selected, onSelect, Modifier.testTag("user_personal_tabs"))
}

@Composable
private fun ProfileNotesContent(
    state: UserPersonalState,
    onArticleClick: (Long) -> Unit,
    onRetry: () -> Unit,
    onRetryLoadMore: () -> Unit
) {
    // The branch order is a priority: a first load in progress wins over a stale error, and an
    // error wins over the empty message. Each of these three branches requires an empty list, so
    // paging problems never replace notes already shown.
    when {
        state.loading && state.articles.isEmpty() -> {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(564.dp),
                contentAlignment = Alignment.Center
            ) {
                CircularProgressIndicator(
                    modifier = Modifier.size(AppSizes.progress),
                    color = ProfileGold,
                    strokeWidth = AppBorders.progress
                )
            }
        }

        // This button calls onRetry, which is meant for the initial load, not onRetryLoadMore.
        state.error != null && state.articles.isEmpty() -> {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(564.dp),
                contentAlignment = Alignment.Center
            ) {
                TextButton(onClick = onRetry) { Text("重试") }
            }
        }

        state.articles.isEmpty() -> {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(564.dp),
                contentAlignment = Alignment.TopStart
            ) {
                CommonEmptyState(
                    title = "暂无内容",
                    description = "该用户还没有发布任何笔记"
                )
            }
        }

        else -> {
            // Two-column staggered grid: even indices on the left, odd on the right.
            val grid = state.articles
                .withIndex()
                .toList()
            // The split keeps each article's position in the full list, not in its column. With
            // five articles, the left column gets indices 0, 2 and 4 and the right gets 1 and 3.
            // creatorNoteCoverHeight is passed that full-list index.
            val leftColumn = grid.filter { it.index % 2 == 0 }
            val rightColumn = grid.filter { it.index % 2 != 0 }
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(ProfilePage)
                    .padding(UserPersonalLayout.noteGridPadding)
                    .testTag("user_personal_notes"),
                verticalArrangement = Arrangement.spacedBy(AppSpacing.small)
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(UserPersonalLayout.noteColumnGap)
                ) {
                    Column(
                        modifier = Modifier.width(UserPersonalLayout.noteColumnWidth),
                        verticalArrangement = Arrangement.spacedBy(AppSpacing.small)
                    ) {
                        // Each click lambda is remembered with onArticleClick and the IndexedValue
                        // as keys. IndexedValue is a data class, so the lambda is rebuilt only
                        // when the callback, the index or the article stops comparing equal.
                        leftColumn.forEach { indexedArticle ->
                            ProfileNoteCard(
                                article = indexedArticle.value,
                                coverHeight = creatorNoteCoverHeight(indexedArticle.index),
                                onClick = remember(onArticleClick, indexedArticle) { { onArticleClick(indexedArticle.value.id) } }
                            )
                        }
                    }
                    Column(
                        modifier = Modifier.width(UserPersonalLayout.noteColumnWidth),
                        verticalArrangement = Arrangement.spacedBy(AppSpacing.small)
                    ) {
                        rightColumn.forEach { indexedArticle ->
                            ProfileNoteCard(
                                article = indexedArticle.value,
                                coverHeight = creatorNoteCoverHeight(indexedArticle.index),
                                onClick = remember(onArticleClick, indexedArticle) { { onArticleClick(indexedArticle.value.id) } }
                            )
                        }
                    }
                }
                // The minimum height keeps the footer's space steady while its content switches
                // among a spinner, a retry button, the end hint or nothing.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 44.dp),
                    contentAlignment = Alignment.Center
                ) {
                    // The spinner is checked before the error, so a retry in progress hides the
                    // old error. When more pages remain and nothing is loading or failed, no
                    // branch matches and the footer stays blank.
                    when {
                        state.loadingMore -> CircularProgressIndicator(
                            modifier = Modifier.size(AppSizes.progressMedium),
                            color = ProfileGold,
                            strokeWidth = AppBorders.progress
                        )
                        state.loadMoreError != null -> TextButton(onClick = onRetryLoadMore) { Text("重试") }
                        !state.hasMore -> Text(
                            text = "暂无更多",
                            color = ProfileGray,
                            style = AppTypography.hint
                        )
                    }
                }
            }
        }
    }
}

@Composable
private fun ProfileNoteCard(article: Article, coverHeight: Dp, onClick: () -> Unit) {
    // Order matters here. The shadow comes before clip so it is not cut off by the card shape.
    // Clip comes before background so the surface fill follows the card corners. The click
    // modifier comes last so the whole card takes clicks.
    Column(
        Modifier
            .fillMaxWidth()
            .shadow(
                elevation = AppElevation.medium,
                shape = AppShapes.card,
                ambientColor = Color(0x0A000000),
                spotColor = Color(0x0A000000),
            )
            .clip(AppShapes.card)
            .background(AppColors.surface)
            .noRippleClickable(onClick),
    ) {
        // The caller sets the cover height, so covers can differ from card to card. Crop fills
        // that box and cuts off any part of the image that overflows.
        AsyncImage(
            model = article.coverImage,
            contentDescription = article.title,
            contentScale = ContentScale.Crop,
            modifier = Modifier
                .fillMaxWidth()
                .height(coverHeight),
        )
        // The text area is at least 80dp tall even when the title is short.
        Column(
            Modifier
                .fillMaxWidth()
                .heightIn(min = 80.dp)
                .padding(AppSpacing.small),
            verticalArrangement = Arrangement.spacedBy(AppSpacing.small),
        ) {
            // The title gets at least 36dp, so the author row below does not move up when the
            // title is short.
            Box(
                Modifier
                    .fillMaxWidth()
                    .heightIn(min = 36.dp),
            ) {
                Text(
                    article.title,
                    style = AppTypography.sectionTitle,
                    color = ProfileText,
                    fontWeight = FontWeight.Bold,
                    lineHeight = AppTypography.sectionTitle.lineHeight,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                AsyncImage(
                    model = article.authorAvatar,
                    contentDescription = null,
                    contentScale = ContentScale.Crop,
                    modifier = Modifier
                        .size(16.dp)
                        .clip(AppShapes.circle),
                )
                Spacer(Modifier.width(AppSpacing.tiny))
                // The weighted inner row takes the width left after the avatar and the like
                // pieces. A long author name is shortened with an ellipsis instead of pushing the
                // like count out. The name is weighted too, so the badge stays next to it.
                Row(Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        article.authorName,
                        style = AppTypography.assistLabel,
                        color = AppColors.textSecondary,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.weight(1f),
                    )
                    OfficialAccountBadge(article.userId)
                }
                // The liked flag picks the icon here and the count color below.
                Image(
                    painterResource(if (article.liked) Res.drawable.art_like_active else Res.drawable.art_like),
                    contentDescription = null,
                    modifier = Modifier.size(11.dp),
                )
                Spacer(Modifier.width(AppSpacing.micro))
                Text(
                    formatLikeCount(article.likeCount),
                    style = AppTypography.assistLabel,
                    color = if (article.liked) AppColors.likeActive else AppColors.textSecondary,
                )
            }
        }
    }
}

/**
 * Values under 10,000 are returned as plain digits, and this includes negative values. Larger
 * values are shown in units of 10,000 with one decimal that is cut off, not rounded. For example,
 * 12,345 gives whole 1 and decimal 2, so "1.2w". 19,999 gives "1.9w". 20,500 gives decimal 0, so
 * "2w".
 */
private fun formatLikeCount(value: Long): String {
    if (value < 10_000L) return value.toString()
    val whole = value / 10_000L
    val decimal = ((value % 10_000L) / 1_000L).toInt()
    return if (decimal == 0) "${whole}w" else "$whole.${decimal}w"
}

/**
 * Keeps the first ten characters, and shorter strings stay whole. If the result is empty or only
 * whitespace, the fixed fallback label is returned instead.
 */
private fun formatDate(value: String): String = value.take(10).ifBlank { "未知时间" }

@Composable
private fun PersonalMedalDialog(
    medal: Medal,
    onDismiss: () -> Unit
) {
    // The confirm button and a dismiss request both call the same onDismiss, so the caller hides
    // the dialog in one place.
    AppAlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(medal.title, style = AppTypography.body) },
        text = { Text(medal.content, style = AppTypography.body) },
        confirmButton = { TextButton(onClick = onDismiss) { Text("確定") } },
        shape = AppShapes.largeCard,
        containerColor = Color.White
    )
}

// Counts of ten thousand or more are shown in units of 万 with one decimal.
fun formatCreatorSocialCount(value: Int): String {
    // Integer division truncates rather than rounds: 123456 gives 12.3万, and 19999 gives 1.9万.
    return if (value >= 10_000) "${value / 10_000}.${(value % 10_000) / 1_000}万" else value.toString()
}

@Composable
private fun Modifier.noRippleClickable(onClick: () -> Unit): Modifier {
    // remember keeps one interaction source across recompositions, and indication null removes the
    // ripple while clicks still register.
    val interactionSource = remember { MutableInteractionSource() }
    return clickable(interactionSource = interactionSource, indication = null, onClick = onClick)
}

// Paging starts only after the user has scrolled and the bottom of the notes item has come into
// the viewport.
internal fun shouldAutoLoadMineNotes(
    lastVisibleIndex: Int,
    lastVisibleBottomPx: Int,
    totalItemsCount: Int,
    viewportEndPx: Int,
    notesCount: Int,
    keepLoadingAvailable: Boolean,
    hasMore: Boolean,
    loading: Boolean,
    refreshing: Boolean,
    loadingMore: Boolean,
    hasLoadMoreError: Boolean,
): Boolean =
    notesCount > 0 &&
        keepLoadingAvailable &&
        hasMore &&
        !loading &&
        !refreshing &&
        !loadingMore &&
        !hasLoadMoreError &&
        lastVisibleIndex >= totalItemsCount - 1 &&
        lastVisibleBottomPx <= viewportEndPx

// Round avatar on the header, with a gold ring; the online dot sits at its bottom-end corner.
@Composable
private fun ProfileHeroAvatar(avatarUrl: String?, isOnline: Boolean) {
    Box(Modifier.size(72.dp), contentAlignment = Alignment.Center) {
        AsyncImage(
            model = avatarUrl,
            contentDescription = null,
            contentScale = ContentScale.Crop,
            modifier = Modifier
                .size(72.dp)
                .clip(CircleShape)
                .border(AppBorders.emphasis, ProfileGold, CircleShape)
                .background(AppColors.surfaceMuted, CircleShape),
        )
        if (isOnline) {
            Box(
                Modifier
                    .align(Alignment.BottomEnd)
                    .size(12.dp)
                    .border(AppBorders.standard, Color.White, CircleShape)
                    .background(AppColors.success, CircleShape)
            )
        }
    }
}

// Nickname in white with the SVIP tag, and the user id below it once the profile has loaded.
@Composable
private fun ProfileHeroNickname(nickname: String, id: Long?, isSvip: Boolean) {
    Column(verticalArrangement = Arrangement.spacedBy(AppSpacing.micro)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                nickname,
                style = AppTypography.pageTitle,
                color = Color.White,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f, fill = false).testTag("user_personal_nickname"),
            )
            if (isSvip) {
                Spacer(Modifier.width(AppSpacing.compact))
                Text(
                    "SVIP",
                    style = AppTypography.assistLabel,
                    color = ProfileText,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier
                        .background(ProfileGold, AppShapes.tag)
                        .padding(horizontal = AppSpacing.compact, vertical = AppSpacing.hairline),
                )
            }
        }
        if (id != null) {
            Text("ID: $id", style = AppTypography.assistLabel, color = Color.White.copy(alpha = 0.7f))
        }
    }
}

// One counter of the header: the value over its label; clickable only when onClick is given.
@Composable
private fun HeroStat(value: String, label: String, onClick: (() -> Unit)?) {
    Column(
        modifier = if (onClick != null) Modifier.noRippleClickable(onClick) else Modifier,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(value, style = AppTypography.sectionTitle, color = Color.White, fontWeight = FontWeight.Bold)
        Text(label, style = AppTypography.assistLabel, color = Color.White.copy(alpha = 0.7f))
    }
}

// The signature, or a placeholder while it is missing or blank.
@Composable
private fun ProfileHeroBio(signature: String?) {
    Text(
        signature?.takeIf { it.isNotBlank() } ?: "这个人很懒，什么都没有留下",
        style = AppTypography.body,
        color = Color.White.copy(alpha = 0.8f),
        maxLines = 2,
        overflow = TextOverflow.Ellipsis,
    )
}

// The VIP level icon loaded from its url.
@Composable
private fun ProfileHeroLevel(url: String) {
    AsyncImage(
        model = url,
        contentDescription = null,
        contentScale = ContentScale.Fit,
        modifier = Modifier.height(16.dp).width(40.dp),
    )
}

// A tile of the commercial row: icon, title and subtitle on a translucent card.
@Composable
private fun ProfileHeroGateway(
    icon: DrawableResource,
    title: String,
    subtitle: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier
            .clip(AppShapes.card)
            .background(Color.White.copy(alpha = 0.12f))
            .noRippleClickable(onClick)
            .padding(AppSpacing.medium),
        horizontalArrangement = Arrangement.spacedBy(AppSpacing.small),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Image(painterResource(icon), null, Modifier.size(24.dp))
        Column {
            Text(title, style = AppTypography.body, color = Color.White, fontWeight = FontWeight.Bold)
            Text(subtitle, style = AppTypography.assistLabel, color = Color.White.copy(alpha = 0.6f))
        }
    }
}
