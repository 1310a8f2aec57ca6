/*
 * Renders a paged list of group-buy activities with tabs, a rule banner, pull-to-refresh and a
 * share sheet. The screen reads state only from the view model's uiState and sends every user
 * action back as a GroupBuyEvent through sendEvent. One-off effects are collected into the local
 * snackbar and shareContent holders, which the message host and the share sheet then read. The
 * initial Load is sent once on entry, and later pages are requested when a derived end-of-list
 * flag turns true.
 */
package com.garderex.userapp.feature.groupbuy

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.launch

import com.garderex.userapp.core.i18n.MZLanguageManager
import com.garderex.userapp.core.share.AppShareContent
import com.garderex.userapp.core.ui.AppShareBottomSheet
import com.garderex.userapp.core.ui.theme.AppColors

/**
 * Colours shared by the group-buy composables; the last two reuse theme values instead of defining
 * their own.
 */
val GroupBg = Color(0xFFF9F7F0)
val GroupGold = Color(0xFFF8C008)
val GroupGoldDark = Color(0xFFC58003)
val GroupRed = Color(0xFFFD5F3C)
val GroupText = AppColors.textBody
val GroupHint = AppColors.textHint

@Composable
fun GroupBuyScreen(
    viewModel: GroupBuyViewModel,
    onBack: () -> Unit = {},
    onNavigateToDetail: (Long) -> Unit = {},
    onNavigateToOrders: () -> Unit = {},
    showStandaloneHeader: Boolean = true,
    topBar: (@Composable () -> Unit)? = null,
    modifier: Modifier = Modifier
) {
    // Lifecycle-aware collection pauses updates while the screen is not at least STARTED; every
    // read goes through state.value.
    val state = viewModel.uiState.collectAsStateWithLifecycle()
    val snackbar = remember { SnackbarHostState() }
    val listState = rememberLazyListState()
    val scope = rememberCoroutineScope()
    val clipboard = LocalClipboardManager.current
    // A non-null value opens the share bottom sheet; the effect collector sets it and onDismiss
    // sets it back to null.
    val shareContent = remember { mutableStateOf<AppShareContent?>(null) }
    // Becomes true when the list has reached its end and the next page may be requested.
    val shouldLoadMore = remember(listState, state.value.hasMore, state.value.isLoading, state.value.isRefreshing, state.value.isLoadingMore, state.value.loadMoreError, state.value.activities.size) {
        // derivedStateOf re-reads scroll layout on every change but only notifies readers when the
        // boolean result flips. The remember keys rebuild it whenever a paging flag or the
        // activity count changes.
        derivedStateOf {
            // With no visible items the helper receives -1 as the last visible index.
            val last = listState.layoutInfo.visibleItemsInfo.lastOrNull()
            shouldAutoLoadLegacyGroupBuyList(
                lastVisibleIndex = last?.index ?: -1,
                totalItemCount = listState.layoutInfo.totalItemsCount,
                activityCount = state.value.activities.size,
                hasScrolled = listState.firstVisibleItemIndex > 0 || listState.firstVisibleItemScrollOffset > 0,
                hasMore = state.value.hasMore,
                isLoading = state.value.isLoading,
                isRefreshing = state.value.isRefreshing,
                isLoadingMore = state.value.isLoadingMore,
                loadMoreFailed = state.value.loadMoreError != null
            )
        }
    }
    // Keyed on Unit, so Load is sent once when the screen enters composition and not on
    // recomposition.
    LaunchedEffect(Unit) {
        viewModel.sendEvent(GroupBuyEvent.Load)
    }
    // This collector stays active for as long as the screen is composed, so effects emitted while
    // the screen is gone are not handled here.
    LaunchedEffect(Unit) {
        viewModel.effect.collect(groupBuyScreenEffectCollector(
            onNavigateToDetail = onNavigateToDetail,
            onNavigateToOrders = onNavigateToOrders,
            snackbar = snackbar,
            shareContent = shareContent
        ))
    }
    // Restarts on every flip of the flag, but only the false-to-true flip sends LoadMore, so each
    // arrival at the end requests one page.
    LaunchedEffect(shouldLoadMore.value) {
        if (shouldLoadMore.value) viewModel.sendEvent(GroupBuyEvent.LoadMore)
    }
    Box(modifier.fillMaxSize().background(GroupBg)) {
        Column(Modifier.fillMaxSize()) {
            // The built-in header appears only when it is requested and no topBar is given; a
            // supplied topBar always takes its place.
            if (showStandaloneHeader && topBar == null) GroupBuyHeader("团购", "group_buy", onBack)
            topBar?.invoke()
            GroupBuyRuleBanner(state.value.ruleHtml) { viewModel.sendEvent(GroupBuyEvent.OpenOrders) }
            // Tabs get (people, title) pairs, and a selection sends both the tab index and that
            // group's people count.
            GroupTabs(state.value.groups.map { it.people to it.title }, state.value.selectedGroupIndex) { index, people -> viewModel.sendEvent(GroupBuyEvent.SelectGroup(index, people)) }
            // weight(1f) gives the refreshable list all the height left after the header, banner
            // and tabs.
            PullToRefreshBox(state.value.isRefreshing, { viewModel.sendEvent(GroupBuyEvent.Refresh) }, Modifier.weight(1f)) {
                LazyColumn(
                    state = listState,
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(10.dp, 6.dp, 10.dp, 24.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    // Initial loading wins over content: while isLoading only the placeholder row
                    // shows, even if activities already exist.
                    if (state.value.isLoading) {
                        item { GroupBuyEmpty("joinLoading") }
                    } else if (state.value.activities.isEmpty()) {
                        item { GroupBuyEmpty("noGroup") }
                    } else {
                        // Keying by activity id keeps item state and scroll position tied to the
                        // right activity when pages are appended.
                        items(state.value.activities, key = { it.id }) { activity ->
                            GroupBuyActivityCard(
                                activity = activity,
                                onShareSuccess = { viewModel.sendEvent(GroupBuyEvent.NoteShareSuccess(activity)) },
                                onOpen = { viewModel.sendEvent(GroupBuyEvent.OpenVideo(activity)) },
                                onPrimary = { viewModel.sendEvent(GroupBuyEvent.PrimaryAction(activity)) },
                                onLike = { viewModel.sendEvent(GroupBuyEvent.LikeActivity(activity)) },
                                onShare = { viewModel.sendEvent(GroupBuyEvent.ShareActivity(activity)) },
                                shareDisabled = activity.isShareRequired && !activity.canRetryShare,
                                shareDisabledText = MZLanguageManager.localized("group_buy.complete_intercept_material_share_first")
                            )
                        }
                        // Footer precedence is loading indicator, then load-more error, then
                        // end-of-list notice; when more pages exist and nothing is pending, no
                        // footer row is added.
                        if (state.value.isLoadingMore) {
                            item {
                                Text(
                                    MZLanguageManager.localized("user_ui.nacl787d4b49ea8"),
                                    Modifier.fillMaxWidth().padding(14.dp),
                                    color = GroupHint,
                                    fontSize = 12.sp,
                                    textAlign = TextAlign.Center
                                )
                            }
                        } else if (state.value.loadMoreError != null) {
                            item { GroupBuyEmpty("autoLoadingMoreFailedPullUpToRetry") }
                        } else if (!state.value.hasMore) {
                            item { GroupBuyEmpty("noMoreGroupActivities") }
                        }
                    }
                }
            }
        }
        // Declared after the Column inside the Box, so messages are drawn over the list, centred.
        GroupMessageHost(snackbar, Modifier.align(Alignment.Center))
        // The sheet's visibility and content both come from shareContent; copy writes plain text
        // to the clipboard and other messages go to the same snackbar.
        AppShareBottomSheet(
            visible = shareContent.value != null,
            content = shareContent.value,
            onCopyText = { clipboard.setText(AnnotatedString(it)) },
            onShareToWeChat = { share -> shareToWeChat(scope, snackbar, share) },
            onDismiss = { shareContent.value = null },
            onMessage = { scope.launch { snackbar.showSnackbar(it) } }
        )
    }
}
