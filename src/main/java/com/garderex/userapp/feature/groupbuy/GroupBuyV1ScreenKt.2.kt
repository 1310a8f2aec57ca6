/*
 * Renders one group buy page from a single state snapshot. The page string in GroupBuyV1State
 * picks either a list page with its header or a single detail item. User actions become
 * GroupBuyV1Event values sent to onEvent, unless the caller supplied a direct click handler. A
 * refresh container wraps a lazy list whose rows are stacked in a fixed order: empty state,
 * progress, error, page content, then load-more. The list scroll state and the activity and
 * fulfillment states belong to the caller and are only passed through.
 */
package com.garderex.userapp.feature.groupbuy

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.garderex.userapp.core.ui.theme.AppSpacing
import kotlin.reflect.KFunction1

// Page content of the group buy screen: the header, the refresh container and the lazy list
// of the current page.
@Composable
private fun groupBuyPageContent(
    padding: PaddingValues,
    screenState: State<GroupBuyV1State>,
    onEvent: KFunction1<GroupBuyV1Event, Unit>,
    onActivityClick: ((Long) -> Unit)?,
    onOrderClick: ((String) -> Unit)?,
    onHeaderAction: () -> Unit,
    onCheckoutClick: () -> Unit,
    onFulfillmentClick: () -> Unit,
    listState: LazyListState,
    activityState: MutableState<*>,
    fulfillmentState: MutableState<*>,
    minItems: Int,
) {
    // The header sits above the refresh container, which takes all remaining height through
    // weight(1f).
    Column(
        modifier = Modifier.fillMaxSize().padding(padding),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Only the two list pages get a header. The detail pages "activity", "order", "checkout"
        // and "fulfillment" show none.
        if (screenState.value.page == "activities") {
            GroupBuyActivityHeader(state = screenState.value, onEvent = onEvent) { onHeaderAction() }
        }
        // Unlike the activity header, the order header gets no extra action callback.
        if (screenState.value.page == "orders") {
            GroupBuyOrderHeader(state = screenState.value, onEvent = onEvent)
        }
        // This is true only for "activities" and "orders". Pulling sends PullRefresh, while the
        // error retry below sends Refresh.
        val isListPage = screenState.value.page in listOf("activities", "orders")
        val isRefreshing = screenState.value.listRefreshing
        GroupBuyRefreshContainer(
            isListPage = isListPage,
            isRefreshing = isRefreshing,
            onRefresh = { onEvent(GroupBuyV1Event.PullRefresh) },
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f),
        ) {
            // The empty state needs both a list page and an empty result from isGroupBuyListEmpty
            // with minItems. Detail pages never show it.
            val showEmptyState = screenState.value.page in listOf("activities", "orders") &&
                isGroupBuyListEmpty(screenState.value, minItems)
            // When the empty state shows, the bottom padding drops to none. The fillParentMaxSize
            // item then fills exactly the viewport instead of overflowing by AppSpacing.large.
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                 state = listState,
                 contentPadding =
                     androidx.compose.foundation.layout.PaddingValues(
                         bottom = if (showEmptyState) AppSpacing.none else AppSpacing.large,
                     ),
            ) {
                if (showEmptyState) {
                    item {
                        GroupBuyListEmpty(state = screenState.value, modifier = Modifier.fillParentMaxSize())
                    }
                }
                // These row checks are independent, so the spinner can appear together with the
                // empty state and the error row. Either busy or listLoading is enough to show it.
                if (screenState.value.busy || screenState.value.listLoading) {
                    item {
                        Row(
                            modifier = Modifier.fillMaxWidth().padding(all = AppSpacing.large),
                            horizontalArrangement = Arrangement.Center,
                        ) {
                            CircularProgressIndicator()
                        }
                    }
                }
                // A blank error string hides the row. Tapping retry emits Refresh.
                if (screenState.value.error.isNotBlank()) {
                    item {
                        GroupBuyError(error = screenState.value.error) { onEvent(GroupBuyV1Event.Refresh) }
                    }
                }
                // Without a click handler, opening an entry goes through the screen events.
                when (screenState.value.page) {
                    "activities" -> groupBuyActivities(
                        state = screenState.value,
                        onOpen = onActivityClick ?: { onEvent(GroupBuyV1Event.Activity(it)) },
                    )
                    "activity" -> item { activityItem(onEvent, activityState, screenState, this) }
                    "orders" -> groupBuyOrders(
                        state = screenState.value,
                        onOpen = onOrderClick ?: { onEvent(GroupBuyV1Event.Order(it)) },
                    )
                    "order" -> item { orderItem(onEvent, screenState, this) }
                    "checkout" -> item { checkoutItem(onEvent, onCheckoutClick, screenState, this) }
                    "fulfillment" -> item {
                        // The fulfillment item is the only detail item that receives both a click
                        // callback and a caller-owned state. Each item also gets the enclosing
                        // LazyItemScope as this.
                        fulfillmentItem(onEvent, onFulfillmentClick, fulfillmentState, screenState, this)
                    }
                }
                // The load-more row is always appended last on list pages, after any empty,
                // spinner and error rows.
                if (screenState.value.page in listOf("activities", "orders")) {
                    item { loadMoreItem(onEvent, minItems, screenState, this) }
                }
            }
        }
    }
}
