/*
 * Renders the bank card management page from caller-supplied state and callbacks. The screen
 * stacks the card list area with a top bar overlaid on it, and shows an unbind confirmation dialog
 * while the state holds an unbind target. The content composable keeps one piece of local state,
 * the id of the currently opened card. It turns popup action keys into the bind, transaction-auth
 * and unbind callbacks. Everything sits inside pull-to-refresh, and the body switches between a
 * spinner, an empty placeholder and a lazy list keyed by account id.
 */
package com.garderex.userapp.feature.mine

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.garderex.userapp.core.ui.AppTopBar
import com.garderex.userapp.core.ui.AppTopBarDefaults
import com.garderex.userapp.core.ui.theme.AppBorders
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppTypography

/**
 * Private to this file; used for the loading spinner colour.
 */
private val BankCardGold = AppColors.actionGold

/**
 * Stateless: every change to loading, accounts or the unbind target must come back through a new
 * state from the caller.
 */
@Composable
fun BankCardManageScreen(
    padding: PaddingValues,
    state: BankCardState,
    onLoad: () -> Unit,
    onToggleBind: (Long) -> Unit,
    onToggleTransactionAuth: (Long) -> Unit,
    onUnbindClick: (Long) -> Unit,
    onUnbindConfirm: (Long) -> Unit,
    onUnbindDismiss: () -> Unit,
    onBack: () -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(padding)
            .background(AppColors.background)
    ) {
        // weight(1f) gives this box all the column height left over, and the content is padded by
        // the nav bar height so the bar, drawn after it, sits above the list instead of over it.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .background(AppColors.background)
        ) {
            BankCardManageContent(
                state = state,
                onLoad = onLoad,
                onToggleBind = onToggleBind,
                onToggleTransactionAuth = onToggleTransactionAuth,
                onUnbindClick = onUnbindClick,
                modifier = Modifier
                    .fillMaxSize()
                    .padding(top = BankCardManageLayout.navigationBarHeight)
            )
            CardManageNavBar(
                onBack = onBack,
                showDivider = true
            )
        }
    }
    // The dialog is emitted outside the column and its presence is driven only by unbindTarget.
    // processing mirrors state.loading, so the dialog reflects any load in progress, including the
    // unbind request if the caller marks it that way.
    if (state.unbindTarget != null) {
        CardManageUnbindDialog(
            account = state.unbindTarget,
            processing = state.loading,
            onDismiss = onUnbindDismiss,
            onConfirm = { onUnbindConfirm(state.unbindTarget.id) }
        )
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun BankCardManageContent(
    state: BankCardState,
    onLoad: () -> Unit,
    onToggleBind: (Long) -> Unit,
    onToggleTransactionAuth: (Long) -> Unit,
    onUnbindClick: (Long) -> Unit,
    modifier: Modifier = Modifier
) {
    // Null means no card is opened. Held with remember, so it survives recomposition but not
    // configuration change or process death.
    var selectedId by remember { mutableStateOf<Long?>(null) }
    // Toggle: with 5 selected, tapping 5 gives null, and tapping 7 gives 7.
    val onAccountClick: (Long) -> Unit = { selectedId = if (selectedId == it) null else it }
    // Keys other than bind, auth and unbind are ignored silently.
    val onAccountAction: (AccountPopupAction) -> Unit = { action ->
        when (action.actionKey) {
            "bind" -> onToggleBind(action.accountId)
            "auth" -> onToggleTransactionAuth(action.accountId)
            "unbind" -> onUnbindClick(action.accountId)
            else -> Unit
        }
    }
    // && binds tighter than ||, so the indicator shows when refreshing, or when loading with
    // accounts already present. For example, a loading state with an empty list shows only the
    // centre spinner. onRefresh clears the selection before reloading so no card stays opened
    // across the reload.
    PullToRefreshBox(
        isRefreshing = state.refreshing || state.loading && state.accounts.isNotEmpty(),
        onRefresh = {
            selectedId = null
            onLoad()
        },
        modifier = modifier
    ) {
        // Branch order matters: loading is checked first, so the spinner replaces the list even
        // when accounts exist, and the empty placeholder appears only once loading is false.
        when {
            state.loading -> Box(Modifier.fillMaxSize(), Alignment.Center) {
                CircularProgressIndicator(
                    modifier = Modifier.size(28.dp),
                    color = BankCardGold,
                    strokeWidth = AppBorders.progress
                )
            }
            // verticalScroll makes the empty state a scrollable child, which pull-to-refresh needs
            // in order to receive the drag through nested scrolling.
            state.accounts.isEmpty() -> BankCardEmptyState(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
            )
            else -> LazyColumn(
                // Tapping the list background closes the open card selection.
                modifier = Modifier
                    .fillMaxSize()
                    .cardNoRippleClickable(selectedId != null) { selectedId = null },
                contentPadding = PaddingValues(
                    horizontal = BankCardManageLayout.filledHorizontalPadding,
                    vertical = BankCardManageLayout.filledListVerticalPadding
                ),
                verticalArrangement = Arrangement.spacedBy(BankCardManageLayout.accountCardSpacing)
            ) {
                // Keys tie each item's composition to the account id across reloads and reorders;
                // LazyColumn throws if two accounts share an id.
                items(state.accounts, key = { it.id }) { account ->
                    BankCardItem(
                        account = account,
                        selectedId = selectedId,
                        onClick = onAccountClick,
                        onAction = onAccountAction
                    )
                }
            }
        }
    }
}

/**
 * The full-width box and the spacer are each pageRefreshHeight tall, so the label sits two of
 * those heights below the top.
 */
@Composable
private fun BankCardEmptyState(modifier: Modifier = Modifier) {
    Column(
        modifier = modifier,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(AppLayout.pageRefreshHeight)
        )
        Spacer(Modifier.height(AppLayout.pageRefreshHeight))
        EmptyLabel(
            text = "暂无数据",
            modifier = Modifier.fillMaxWidth()
        )
    }
}

/**
 * Fixed-height bar so content beneath it can rely on BankCardManageLayout.navigationBarHeight.
 */
@Composable
private fun CardManageNavBar(
    onBack: () -> Unit,
    showDivider: Boolean
) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(BankCardManageLayout.navigationBarHeight)
    ) {
        AppTopBar(
            title = "卡包管理",
            backTestTag = "card_manage",
            onBack = onBack,
            titleFullBold = false,
            style = AppTopBarDefaults.standard44(
                AppTypography.pageTitle.fontSize,
                AppTypography.pageTitle.lineHeight,
                FontWeight.Bold,
                contentStartPadding = 24.dp,
                contentEndPadding = 24.dp,
                startIconSize = 24.dp,
                endIconSize = 24.dp
            )
        )
        // Drawn after the top bar and aligned to the bottom, so the divider lies over the bar's
        // lower edge instead of adding height.
        if (showDivider) {
            Box(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .height(AppBorders.divider)
                    .background(AppColors.divider)
            )
        }
    }
}
