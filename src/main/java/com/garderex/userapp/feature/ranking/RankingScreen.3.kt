/*
 * Renders the ranking page from a RankingUiState snapshot and forwards every user action to the
 * caller's callbacks, so the screen keeps no ranking data of its own. Its only local state is
 * whether the share sheet is open. The current user's rank bar sits in the top bar. Below it, a
 * pull-to-refresh column shows a podium above the full paged list. Choosing a target in the share
 * sheet starts a suspend share call in a coroutine.
 */
package com.garderex.userapp.feature.ranking

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Scaffold
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.garderex.userapp.core.platform.WeChatWebpageShare
import com.garderex.userapp.core.ui.theme.AppColors
import kotlinx.coroutines.launch

private val RankingBg = AppColors.SurfaceMuted

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RankingScreen(
    state: RankingUiState,
    onLoadMore: () -> Unit,
    onRefresh: () -> Unit,
    onTabSelect: (RankingTab) -> Unit,
    onRetry: () -> Unit,
    onFollow: (RankingUser) -> Unit,
    onOpenSettings: () -> Unit = {},
    onOpenProfile: (String) -> Unit = {},
) {
    // Tied to this composition, so a share still in flight is cancelled when the screen leaves.
    val scope = rememberCoroutineScope()
    var isShareSheetVisible by remember { mutableStateOf(false) }
    val shareUserName = state.currentUserRank?.user?.name.orEmpty()

    // take(3) gives fewer podium entries when the list is shorter, and none when it is empty;
    // these users also stay in the full list below.
    val podiumUsers = state.users.take(3)

    Scaffold(
        topBar = {
            // Tapping the current user's own rank opens that user like any list entry
            state.currentUserRank?.let { ranking ->
                CurrentRankingBar(
                    ranking = ranking,
                    onClick = { onFollow(ranking.user) },
                    onShareClick = { isShareSheetVisible = true },
                )
            }
        },
    ) { contentPadding ->
        PullToRefreshBox(
            isRefreshing = state.isRefreshingList,
            onRefresh = onRefresh,
            modifier = Modifier
                .fillMaxSize()
                .padding(contentPadding),
        ) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .background(RankingBg)
                    .testTag("ranking_screen"),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                RankingPodium(
                    users = podiumUsers,
                    onUserClick = onFollow,
                )
                // weight(1f) gives the list all the height left under the podium, so the list
                // scrolls inside that space.
                RankingList(
                    users = state.users,
                    isLoadingMore = state.isLoadingMore,
                    hasMore = state.hasMore,
                    isError = state.error != null && state.users.isEmpty(),
                    emptyTitle = state.getEmptyTitle(),
                    emptySubtitle = state.getEmptySubtitle(),
                    onLoadMore = onLoadMore,
                    onRetry = onRetry,
                    onUserClick = onFollow,
                    modifier = Modifier.weight(1f),
                )
            }
        }
    }

    // The sheet is drawn outside the Scaffold and stays open until onDismiss clears the flag.
    if (isShareSheetVisible) {
        RankingShareSheet(
            onDismiss = { isShareSheetVisible = false },
            onShare = { share ->
                scope.launch { share.shareRanking(shareUserName) }
            },
        )
    }
}

private suspend fun WeChatWebpageShare.shareRanking(userName: String?) {
    val title = "\u6848\u9996\u4EBA\u6C14\u699C\u52A8\u4EBA\u6392\u884C\u699C"
    // A null or blank name selects the first description, and any other name selects the second.
    val description = if (userName.isNullOrBlank()) {
        "\u52A0\u5165\u6211\u4EEC\u7684\u6392\u884C\u699C\uFF0C\u66F4\u597D\u53D1\u73B0\u540C\u5E74\u4EE3"
    } else {
        "\u6211\u5728\u300C\u6848\u9996\u6392\u884C\u699C\u300D\u4E2D\u7684\uFF0C\u4E0D\u6765\u770B\u770B\uFF1F"
    }
    share(title, description, "page/pages/openCard/index")
}
