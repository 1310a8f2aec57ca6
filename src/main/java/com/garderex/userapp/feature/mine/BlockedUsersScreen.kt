/*
 * Shows the blocked-users list from the view model's state flow and sends refresh and unblock
 * events back to it. The state picks one of three bodies: a spinner while loading, an empty
 * placeholder when the list is empty, or a lazy list keyed by user id. Two local states sit
 * alongside it. One is the user chosen for unblocking, which shows a confirmation dialog while it
 * is non-null. The other is a short-lived toast text, fed from the view model's one-shot effects
 * and cleared after a delay.
 */
package com.garderex.userapp.feature.mine

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.garderex.userapp.core.ui.AppConfirmDialog
import com.garderex.userapp.core.ui.AppTip
import com.garderex.userapp.core.ui.CommonEmptyState
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppShapes
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography
import com.garderex.userapp.domain.model.BlockedUser
import com.garderex.userapp.feature.profile.ProfileNavBar
import kotlinx.coroutines.delay

/**
 * 我的 - 已屏蔽用户管理页: 列出屏蔽对象, 点击"解除屏蔽"二次确认后取消屏蔽。
 */
@Composable
fun BlockedUsersScreen(viewModel: BlockedUsersViewModel, onBack: () -> Unit) {
    // Collection pauses while the lifecycle is below STARTED, so state changes made in the
    // background only show up on return.
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    // Set by a row's unblock callback and reset to null on confirm, dismiss or cancel, so at most
    // one dialog is open.
    var unblockTarget by remember { mutableStateOf<BlockedUser?>(null) }
    var toast by remember { mutableStateOf<String?>(null) }

    // Keyed on the view model, so the effect stream is collected once per instance; effects other
    // than Toast are ignored.
    LaunchedEffect(viewModel) {
        viewModel.effect.collect { e ->
            if (e is BlockedUsersEffect.ShowToast) toast = e.message
        }
    }
    // Restarts whenever the text changes, so a new message cancels the old timer and gets the full
    // 1600 ms; the same text arriving again leaves the state unchanged and does not extend the
    // timer.
    LaunchedEffect(toast) { if (toast != null) { delay(1600); toast = null } }

    Column(Modifier.fillMaxSize().background(AppColors.surfaceMuted).statusBarsPadding()) {
        ProfileNavBar("已屏蔽用户", "blocked_users", onBack)

        PullToRefreshBox(
            isRefreshing = state.refreshing,
            onRefresh = { viewModel.sendEvent(BlockedUsersEvent.Refresh) },
            modifier = Modifier.fillMaxSize()
        ) {
            // Loading is checked first, so an empty list during the first load shows the spinner,
            // not the placeholder; refreshing is shown only by the pull indicator, so the list
            // stays visible then.
            when {
                state.loading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = Color(0xFFF8C20F))
                }
                state.users.isEmpty() -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CommonEmptyState(title = "您暂时没有屏蔽任何用户", showDescription = false)
                }
                else -> LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(AppSpacing.medium),
                    verticalArrangement = Arrangement.spacedBy(AppSpacing.small)
                ) {
                    // Keys must be unique; a repeated userId makes LazyColumn throw.
                    items(state.users, key = { it.userId }) { user ->
                        BlockedUserItem(user = user, onUnblock = { unblockTarget = user })
                    }
                }
            }
        }
    }

    unblockTarget?.let { target ->
        val name = if (target.nickname.isBlank()) "用户${target.userId}" else target.nickname
        AppConfirmDialog(
            title = "解除屏蔽",
            message = "解除对“$name”的屏蔽吗？",
            confirmText = "解除屏蔽",
            onConfirm = {
                viewModel.sendEvent(BlockedUsersEvent.Unblock(target.userId))
                unblockTarget = null
            },
            onDismissRequest = { unblockTarget = null },
            dismissText = "取消"
        )
    }

    // Drawn after the Column, so the tip overlays the list content.
    toast?.let {
        Box(Modifier.fillMaxSize().padding(top = 80.dp), contentAlignment = Alignment.TopCenter) {
            AppTip(message = it)
        }
    }
}

/** One blocked user: the name (or "用户" and the id when blank) and the unblock action. */
@Composable
private fun BlockedUserItem(user: BlockedUser, onUnblock: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clip(AppShapes.card).background(AppColors.surface).padding(AppSpacing.large),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = user.nickname.ifBlank { "用户${user.userId}" },
            modifier = Modifier.weight(1f),
            style = AppTypography.body,
            color = AppColors.textPrimary,
        )
        Text(
            text = "解除屏蔽",
            modifier = Modifier.clip(AppShapes.pill).clickable(onClick = onUnblock).padding(horizontal = AppSpacing.medium, vertical = AppSpacing.small),
            style = AppTypography.body,
            color = AppColors.textGold,
        )
    }
}
