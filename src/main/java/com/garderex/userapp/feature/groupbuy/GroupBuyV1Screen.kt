/*
 * Supplies a keyed GroupBuyV1ViewModel to composables, and the top bar, bottom actions and helpers
 * of GroupBuyV1Screen. rememberGroupBuyViewModel picks the surrounding store owner or a local
 * fallback and builds the view model through a factory fed by LocalSharedModule.
 */
package com.garderex.userapp.feature.groupbuy

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.IconButton
import androidx.compose.foundation.Image
import org.jetbrains.compose.resources.painterResource
import userapp.shared.generated.resources.Res
import userapp.shared.generated.resources.detail_share
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.garderex.userapp.core.di.LocalSharedModule
import com.garderex.userapp.core.platform.AppLifecycle
import com.garderex.userapp.core.platform.AppLifecycleState
import com.garderex.userapp.core.ui.AppSnackbarHost
import com.garderex.userapp.core.ui.AppTopBar
import com.garderex.userapp.core.ui.AppTopBarDefaults
import com.garderex.userapp.feature.share.ProductShareData
import com.garderex.userapp.feature.share.toProductShareData

@Composable
fun rememberGroupBuyViewModel(key: String): GroupBuyV1ViewModel {
    // The module is captured by the initializer, which runs only when the owner's store has no
    // view model under this key yet, so a later module change does not replace an existing
    // instance.
    val module = LocalSharedModule.current
    val current = LocalViewModelStoreOwner.current
    // Without a surrounding owner, a local store is kept for this composition.
    val owner = current ?: remember {
        object : ViewModelStoreOwner {
            override val viewModelStore: ViewModelStore = ViewModelStore()
        }
    }
    // Keyed on owner, so disposal runs when this composition leaves or the owner changes, and
    // clearing the local store releases its view models.
    DisposableEffect(owner) {
        onDispose {
            // Only the locally created store is cleared; a provided owner manages its own.
            if (current == null) {
                owner.viewModelStore.clear()
            }
        }
    }
    // The same key in the same owner returns the same instance; distinct keys give separate
    // instances.
    return viewModel(
        viewModelStoreOwner = owner,
        key = key,
        factory = viewModelFactory {
            initializer { module.createGroupBuyV1ViewModel() }
        },
    )
}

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
internal fun onPayClick(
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
internal fun groupBuyV1Content(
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
                pagePath = currentPath,
                colors = AppTopBarDefaults.colors(GroupBuyTopBarColor),
                onBack = if (state.value.page != "activities") backHandler else null,
                rightContent = {
                    if (state.value.page == "activity") {
                        // The share button is enabled only once an activity is loaded. The click
                        // re-reads state, so it shares the activity current at click time and does
                        // nothing if it is null.
                        val canShare = state.value.activity != null
                        val handleShare: () -> Unit = {
                            state.value.activity?.toProductShareData()?.let(onShare)
                        }
                        IconButton(
                            onClick = handleShare,
                            enabled = canShare,
                        ) { Image(painterResource(Res.drawable.detail_share), "分享") }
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
internal fun actionButtons(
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
