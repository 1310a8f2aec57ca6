/*
 * Lists the customer-service teams, each with the last message, time and unread count of its
 * conversation, under pull-to-refresh. MessageCustomerScreen wires MessageCustomerViewModel to the
 * UI: a tap sends SelectTeam, and the OpenChat effect opens that team's chat through onOpenChat.
 */
package com.garderex.userapp.feature.message

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.garderex.userapp.core.ui.AppPageScaffold
import com.garderex.userapp.core.ui.AppTopBarDefaults
import com.garderex.userapp.core.ui.CommonEmptyState
import com.garderex.userapp.core.ui.CommonStatusContent
import com.garderex.userapp.core.ui.CommonStatusType
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppShapes
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography
import com.garderex.userapp.domain.model.CustomerServiceTeam

@OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)
@Composable
fun MessageCustomerScreen(
    viewModel: MessageCustomerViewModel,
    onBack: () -> Unit,
    onOpenChat: (CustomerServiceTeam) -> Unit,
) {
    val state by viewModel.uiState.collectAsStateWithLifecycle()

    LaunchedEffect(viewModel) {
        viewModel.effect.collect { effect ->
            when (effect) {
                is MessageCustomerEffect.OpenChat -> onOpenChat(effect.team)
            }
        }
    }

    AppPageScaffold(
        title = "客服消息",
        "message_customer",
        onBack = onBack,
        modifier = Modifier.testTag("message_customer_screen"),
        containerColor = AppColors.background,
        topBarLayout = AppTopBarDefaults.standard44(),
    ) { padding ->
        PullToRefreshBox(
            isRefreshing = state.refreshing,
            onRefresh = { viewModel.sendEvent(MessageCustomerEvent.Refresh) },
            modifier = Modifier.fillMaxSize().padding(padding),
        ) {
            val entries = state.entries
            val error = state.error ?: state.sessionError
            when {
                state.loading && entries.isEmpty() -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(modifier = Modifier.size(28.dp), color = AppColors.actionGold)
                }
                error != null && entries.isEmpty() -> CommonStatusContent(
                    type = CommonStatusType.LOAD_FAILED,
                    onAction = { viewModel.sendEvent(MessageCustomerEvent.Refresh) },
                    modifier = Modifier.fillMaxSize(),
                    description = error,
                    actionLabel = "重新加载",
                )
                entries.isEmpty() -> CommonEmptyState(title = "暂无客服", description = "客服团队会显示在这里")
                else -> LazyColumn(modifier = Modifier.fillMaxSize()) {
                    items(entries, key = { it.team.code }) { entry ->
                        CustomerServiceRow(entry) { viewModel.sendEvent(MessageCustomerEvent.SelectTeam(entry.team.code)) }
                    }
                }
            }
        }
    }
}

@Composable
private fun CustomerServiceRow(entry: CustomerServiceEntry, onClick: () -> Unit) {
    val conversation = entry.conversation
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(AppColors.surface)
            .clickable(onClick = onClick)
            .padding(horizontal = AppSpacing.large, vertical = AppSpacing.medium),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(entry.team.name, style = AppTypography.sectionTitle, color = AppColors.textPrimary, maxLines = 1)
            Spacer(Modifier.height(AppSpacing.tiny))
            Text(
                text = conversation?.lastMessage?.takeIf { it.isNotBlank() } ?: "点击咨询",
                style = AppTypography.hint,
                color = AppColors.textSecondary,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        Column(horizontalAlignment = Alignment.End) {
            Text(
                customerConversationTime(conversation?.lastMessageTimestamp ?: 0L),
                style = AppTypography.assistLabel,
                color = AppColors.textHint,
            )
            val unread = conversation?.unreadCount ?: 0
            if (unread > 0) {
                Spacer(Modifier.height(AppSpacing.tiny))
                Text(
                    text = if (unread > 99) "99+" else unread.toString(),
                    modifier = Modifier
                        .clip(AppShapes.circle)
                        .background(AppColors.likeActive)
                        .padding(horizontal = AppSpacing.compact),
                    style = AppTypography.assistLabel,
                    color = AppColors.surface,
                )
            }
        }
    }
}
