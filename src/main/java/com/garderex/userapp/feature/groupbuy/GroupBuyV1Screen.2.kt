package com.garderex.userapp.feature.groupbuy

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.IconButton
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.garderex.userapp.core.ui.AppSnackbarHost
import com.garderex.userapp.core.ui.AppTopBar
import com.garderex.userapp.core.ui.AppTopBarDefaults
import com.garderex.userapp.feature.share.ProductShareData
import com.garderex.userapp.feature.share.toProductShareData

private val GroupBuyTopBarColor = Color.Transparent

// Refreshes the screen when it comes back to the foreground after a pause,
// and clears the given flag whenever the screen is paused.
private fun DisposableEffectScope.groupBuyV1ResumeObserver(
    lifecycleOwner: LifecycleOwner,
    resumeEnabled: Boolean,
    onEvent: (GroupBuyV1Event) -> Unit,
    clearedOnPause: MutableState<Boolean>,
): DisposableEffectResult {
    // Starts false on every effect run, so the ON_RESUME that the lifecycle replays when the
    // observer is added does not count as a return to the foreground; only a resume that follows a
    // real ON_PAUSE sends Foreground.
    var paused = false
    val observer = LifecycleEventObserver { _, event ->
        if (event == Lifecycle.Event.ON_RESUME && paused && resumeEnabled) {
            paused = false
            onEvent(GroupBuyV1Event.Foreground)
        }
        if (event == Lifecycle.Event.ON_PAUSE) {
            paused = true
            // Set to false on every pause, even if it is already false.
            clearedOnPause.value = false
        }
    }
    lifecycleOwner.lifecycle.addObserver(observer)

    // Removing the observer when the effect leaves or restarts stops a stale observer from sending
    // a second Foreground for the same resume.
    return onDispose {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}

private fun shouldLoadMore(
    state: State<GroupBuyV1State>,
    listState: LazyListState,
    prefetchCount: Int,
): Boolean {
    // Gives -1 when nothing is laid out, so an empty list never counts as reaching its end.
    val lastVisibleIndex = listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: -1
    // True once the list has moved off its very top. For example, index 0 with offset 0 is false,
    // and index 0 with offset 12 is true.
    val hasScrolledAway = listState.firstVisibleItemIndex > 0 || listState.firstVisibleItemScrollOffset > 0
    // The decision itself is delegated. The error is passed as a flag, so a blank or
    // whitespace-only message counts as no error.
    return shouldAutoLoadGroupBuyV1List(
        lastVisibleIndex,
        listState.layoutInfo.totalItemsCount,
        prefetchCount,
        hasScrolledAway,
        state.value.hasMore,
        state.value.listLoading,
        state.value.listRefreshing,
        state.value.listLoadingMore,
        state.value.listLoadMoreError.isNotBlank(),
    )
}

// A pending payment is resumed; otherwise a new payment is prepared.
private fun onPayClick(
    state: State<GroupBuyV1State>,
    onEvent: (GroupBuyV1Event) -> Unit,
) {
    // Any non-empty pending value takes the resume path, whatever its content.
    if (state.value.pending.length > 0) {
        onEvent(GroupBuyV1Event.ResumePayment)
    } else {
        onEvent(GroupBuyV1Event.PreparePay)
    }
}

@Composable
private fun groupBuyV1Content(
    showTopBar: Boolean,
    title: String,
    onEvent: (GroupBuyV1Event) -> Unit,
    state: State<GroupBuyV1State>,
    onShare: (ProductShareData) -> Unit,
) {
    Column(
        modifier = Modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        if (showTopBar) {
            // The route is built from the page, e.g. page "activity" gives
            // "pages/users/groupBuy/activity".
            val currentPath = "pages/users/groupBuy/" + state.value.page
            val backHandler: () -> Unit = {
                onEvent(GroupBuyV1Event.Back)
            }
            AppTopBar(
                title = title,
                path = currentPath,
                colors = AppTopBarDefaults.colors(GroupBuyTopBarColor),
                navigationIcon = if (state.value.page != "activities") BackIcon else null,
                onNavigationClick = backHandler,
                actions = {
                    if (state.value.page == "activity") {
                        // The share button is enabled only once an activity is loaded. The click
                        // re-reads state, so it shares the activity current at click time and does
                        // nothing if it is null.
                        val canShare = state.value.activity != null
                        val handleShare = {
                            state.value.activity?.toProductShareData()?.let(onShare)
                        }
                        IconButton(
                            onClick = handleShare,
                            enabled = canShare,
                        ) {}
                    }
                },
            )
        }
        // Shown on the activity page even when the top bar is hidden.
        if (state.value.page == "activity") {
            GroupBuyActivityCountdown(state.value)
        }
    }
}

@Composable
private fun snackbarHostSection(
    snackbarHostState: SnackbarHostState,
    snackbarHidden: MutableState<Boolean>,
) {
    // While the flag is true the host is not composed at all, so no snackbar can appear.
    if (!snackbarHidden.value) {
        AppSnackbarHost(snackbarHostState)
    }
}

@Composable
private fun actionButtons(
    state: State<GroupBuyV1State>,
    onEvent: (GroupBuyV1Event) -> Unit,
    onPayClick: () -> Unit,
) {
    // The join button always sends PrepareJoin, while the pay button runs the callback passed in.
    GroupBuyActions(
        state.value,
        onEvent,
        { onEvent(GroupBuyV1Event.PrepareJoin) },
        onPayClick,
    )
}
