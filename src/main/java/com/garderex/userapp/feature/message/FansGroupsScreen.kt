/*
 * Shows one user's public fan groups as a pull-to-refresh Compose page driven by
 * FansGroupsViewModel. The screen only reads viewModel.uiState and sends FansGroupsEvent values,
 * so all fetching and paging stays in the view model. Refresh is sent on first composition, on
 * every resume, on a pull and from the empty or failed state, and LoadMore is sent from the list
 * footer. One-off FansGroupsEffect.Message effects are copied into local state and shown in a
 * confirm dialog until it is closed. Each row works out its action from membership, a pending
 * application and fullness, then sends a tap to onOpenGroup with the whole group or to onApply
 * with its chatCode.
 */
package com.garderex.userapp.feature.message

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import coil3.compose.AsyncImage

import com.garderex.userapp.core.ui.AppConfirmDialog
import com.garderex.userapp.core.ui.AppPageScaffold
import com.garderex.userapp.core.ui.AppPageSystemBars
import com.garderex.userapp.core.ui.CommonStatusContent
import com.garderex.userapp.core.ui.CommonStatusType
import com.garderex.userapp.core.ui.theme.AppBorders
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppShapes
import com.garderex.userapp.core.ui.theme.AppSizes
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography
import com.garderex.userapp.domain.model.GroupChat
import com.garderex.userapp.navigation.AppRoutes

import org.jetbrains.compose.resources.painterResource

import userapp.shared.generated.resources.Res
import userapp.shared.generated.resources.figma_message_group_vector

/**
 * Navigation is left to the caller: onOpenGroup gets the full GroupChat, onApply only the group's
 * chatCode string.
 */
@Composable
fun FansGroupsScreen(
    viewModel: FansGroupsViewModel,
    onBack: () -> Unit,
    onOpenGroup: (GroupChat) -> Unit,
    onApply: (String) -> Unit,
) {
    // Collection pauses while the lifecycle is below STARTED, and the latest state is read again
    // on return.
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    // Kept with remember rather than saved state, so it lasts only while this composable stays in
    // composition. null means no dialog is shown.
    var message by remember { mutableStateOf<String?>(null) }
    // Refreshing on every resume reloads membership and application status after the user comes
    // back from a group or apply screen.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { viewModel.sendEvent(FansGroupsEvent.Refresh) }
    // Keyed on the view model instance, so this restarts only if a different instance is passed
    // in. collect suspends for as long as the effect flow is active, so the Refresh has to be sent
    // before it; code placed after collect would not run.
    LaunchedEffect(viewModel) {
        viewModel.sendEvent(FansGroupsEvent.Refresh)
        viewModel.effect.collect { effect ->
            if (effect is FansGroupsEffect.Message) message = effect.text
        }
    }
    // The route for this owner is built from viewModel.ownerUserId and passed as the second
    // positional argument.
    AppPageScaffold(
        title = "粉丝群",
        AppRoutes.fansGroups(viewModel.ownerUserId),
        onBack = onBack,
        modifier = Modifier
            .fillMaxSize()
            .testTag("fans_groups_screen"),
        containerColor = AppColors.background,
        systemBars = AppPageSystemBars(
            statusBarColor = AppColors.surface,
            navigationBarColor = AppColors.background,
        ),
    ) {
        // The pull indicator follows state.refreshing, which is separate from state.loading, so a
        // pull does not swap the list for the full-screen spinner below.
        PullToRefreshBox(
            isRefreshing = state.refreshing,
            onRefresh = { viewModel.sendEvent(FansGroupsEvent.Refresh) },
            modifier = Modifier.fillMaxSize(),
        ) {
            // Branch order matters. loading wins even when groups were already loaded. An empty
            // list then chooses between the empty and failed views. An error that arrives while
            // groups is non-empty shows the list and no error text.
            when {
                state.loading -> Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center,
                ) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(AppSizes.progress),
                        color = AppColors.actionGold,
                        strokeWidth = AppBorders.progress,
                    )
                }
                // A null error gives EMPTY with a fixed description. A non-null error gives
                // LOAD_FAILED and uses the error string itself as the description. In both cases
                // the button sends Refresh.
                state.groups.isEmpty() -> CommonStatusContent(
                    type = if (state.error == null) CommonStatusType.EMPTY else CommonStatusType.LOAD_FAILED,
                    onAction = { viewModel.sendEvent(FansGroupsEvent.Refresh) },
                    modifier = Modifier.fillMaxSize(),
                    title = if (state.error == null) "暂无公开群聊" else "加载失败",
                    description = state.error ?: "该用户暂未展示群聊",
                    actionLabel = "刷新",
                )
                else -> LazyColumn(
                    contentPadding = PaddingValues(AppSpacing.pageHorizontal),
                    verticalArrangement = Arrangement.spacedBy(AppSpacing.cardGap),
                ) {
                    // Keying by chatCode keeps each row's state tied to its group across refreshes
                    // and paging. chatCode values must be unique within groups, because a
                    // LazyColumn rejects duplicate keys.
                    items(state.groups, key = { it.chatCode }) { group ->
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clip(AppShapes.largeCard)
                                .background(AppColors.surface)
                                .padding(AppSpacing.cardContent),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // A null or blank avatarUrl falls back to the bundled vector with no
                            // content description. Otherwise Coil loads the URL, cropped into a
                            // circle and described by the group name.
                            if (group.avatarUrl.isNullOrBlank()) {
                                Image(
                                    painter = painterResource(Res.drawable.figma_message_group_vector),
                                    contentDescription = null,
                                    modifier = Modifier.size(48.dp),
                                )
                            } else {
                                AsyncImage(
                                    model = group.avatarUrl,
                                    contentDescription = group.name,
                                    modifier = Modifier
                                        .size(48.dp)
                                        .clip(AppShapes.circle),
                                    contentScale = ContentScale.Crop,
                                )
                            }
                            Spacer(Modifier.width(AppSpacing.medium))
                            // weight(1f) gives the text column all the width left over, so the
                            // action label keeps its natural size at the end and long names are
                            // ellipsized instead.
                            Column(Modifier.weight(1f)) {
                                Text(
                                    group.name,
                                    color = AppColors.textPrimary,
                                    style = AppTypography.sectionTitle,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis,
                                )
                                Text(
                                    "${group.memberCount}人",
                                    color = AppColors.textSecondary,
                                    style = AppTypography.hint,
                                )
                                if (!group.introduction.isNullOrBlank()) {
                                    Text(
                                        group.introduction,
                                        color = AppColors.textSecondary,
                                        style = AppTypography.hint,
                                        maxLines = 2,
                                        overflow = TextOverflow.Ellipsis,
                                    )
                                }
                            }
                            Spacer(Modifier.width(AppSpacing.small))
                            // Status 0 means an application is still pending; members can always enter.
                            val pending = group.applicationStatus == 0
                            // For example, isInGroup=false, applicationStatus=0 and isFull=false
                            // give pending=true and enabled=false. isInGroup=true with isFull=true
                            // is still enabled. A null or non-zero applicationStatus is never
                            // treated as pending.
                            val enabled = group.isInGroup || (!pending && !group.isFull)
                            // The checks run in the same precedence as enabled (membership, then
                            // pending, then full), so every disabled row shows the reason it is
                            // disabled.
                            val label = when {
                                group.isInGroup -> "进入群聊"
                                pending -> "已申请"
                                group.isFull -> "群已满"
                                else -> "申请入群"
                            }
                            // clip and background come before clickable so the ripple stays inside
                            // the pill, and padding comes after it so the padded area is also
                            // tappable. The click does nothing when disabled, so onApply never
                            // fires for a pending or full group. The text colour switches to the
                            // hint colour to match the disabled state.
                            Text(
                                label,
                                modifier = Modifier
                                    .clip(AppShapes.pill)
                                    .background(AppColors.background)
                                    .clickable(enabled = enabled) {
                                        if (group.isInGroup) onOpenGroup(group) else onApply(group.chatCode)
                                    }
                                    .padding(AppSpacing.small)
                                    .testTag("fans_group_action_${group.chatCode}"),
                                color = if (enabled) AppColors.textGold else AppColors.textHint,
                                style = AppTypography.compactAction,
                            )
                        }
                    }
                    // Paging is manual: the footer appears only while hasMore is true. It is
                    // disabled during loadingMore so repeated taps do not queue extra LoadMore
                    // events, and its text switches to the loading label at the same time.
                    if (state.hasMore) {
                        item {
                            TextButton(
                                onClick = { viewModel.sendEvent(FansGroupsEvent.LoadMore) },
                                modifier = Modifier.fillMaxWidth(),
                                enabled = !state.loadingMore,
                            ) {
                                Text(
                                    text = if (state.loadingMore) "加载中" else "加载更多",
                                    style = AppTypography.body,
                                )
                            }
                        }
                    }
                }
            }
        }
    }
    // Drawn after the scaffold, so it sits above the whole page. Confirm and dismiss both clear
    // message, and no cancel text is passed.
    message?.let {
        AppConfirmDialog(
            message = it,
            confirmText = "知道了",
            onConfirm = { message = null },
            onDismissRequest = { message = null },
            dismissText = null,
        )
    }
}
