/*
 * Renders a group-buy detail page from a state object, sending user actions back through onEvent.
 * It picks the selected spec, keeps a clock that updates every second, and works out the countdown
 * and closed state from that clock. A scrolling column shows the media, countdown strip and detail
 * cards. An action button pinned to the bottom sends Join events.
 */
package com.garderex.userapp.feature.groupbuy

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.util.currentTimeMillis
import com.garderex.userapp.domain.model.GroupBuySpecOption
import kotlinx.coroutines.delay

@Composable
private fun GroupBuyDetailContent(
    state: GroupBuyDetailState,
    onEvent: (GroupBuyDetailEvent) -> Unit,
) {
    // Nothing is drawn until the detail is loaded.
    val detail = state.detail ?: return
    // Uses the spec matching the selected key, else the first spec, else an all-blank option, so
    // the child composables always get a non-null spec even when the spec list is empty.
    val selected = detail.specs.firstOrNull { it.selectionKey == state.selectedAttrValueId }
        ?: detail.specs.firstOrNull()
        ?: GroupBuySpecOption("", "", emptyList(), "", "", "", "", "")
    // Keyed on activityId, so a different activity resets the clock and restarts the ticking
    // effect below.
    val nowMs = remember(detail.activityId) { mutableLongStateOf(currentTimeMillis()) }
    // Refreshes the clock once per second so the countdown keeps ticking.
    LaunchedEffect(detail.activityId) {
        while (true) {
            delay(1_000L)
            nowMs.longValue = currentTimeMillis()
        }
    }
    val rawRemaining = detail.stopTimeMs - nowMs.longValue
    val remainingMs = rawRemaining.coerceAtLeast(0L)
    // A zero start time means there is no pre-start phase.
    val isBeforeStart = detail.startTimeMs > 0L && nowMs.longValue < detail.startTimeMs
    // A zero stop time means the activity never closes. For example, stop 10_000 and now 12_000
    // give raw -2_000, remaining 0, so it is closed.
    val isClosed = detail.stopTimeMs > 0L && remainingMs <= 0L
    // Before the start, the strip counts down to the start time; after that it counts down to the
    // stop time.
    val countdownMs = if (isBeforeStart) {
        (detail.startTimeMs - nowMs.longValue).coerceAtLeast(0L)
    } else {
        remainingMs
    }
    // A closed activity shows the ended label even if the user has already joined.
    val submitText = when {
        isClosed -> "拼团已结束"
        detail.userJoined -> "已报名"
        else -> "立即报名"
    }
    val totalText = calculateGroupBuyTotal(detail, selected, state.quantity)

    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // The bottom padding lets the last card scroll clear of the action bar drawn over the
        // list.
        LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 74.dp)) {
            item {
                GroupDetailMedia(detail = detail)
                GroupCountdownStrip(remainingMs = countdownMs)
                Column(
                    Modifier
                        .fillMaxWidth()
                        .background(groupBg)
                        .padding(AppSpacing.small),
                ) {
                    GroupProductSummary(detail, selected, totalText)
                    Spacer(Modifier.height(AppSpacing.small))
                    GroupDetailPurchaseCard(state, detail, selected, onEvent)
                    Spacer(Modifier.height(AppSpacing.small))
                    GroupFulfillmentCard()
                    Spacer(Modifier.height(AppSpacing.small))
                    GroupProductDescription(detail = detail)
                }
            }
        }
        Box(
            Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .background(AppColors.surface)
                .navigationBarsPadding()
                .padding(horizontal = AppSpacing.large, vertical = AppSpacing.medium),
            contentAlignment = Alignment.TopStart,
        ) {
            // While joining, the label changes and canJoin blocks repeat taps; enabled depends
            // only on whether the activity is closed.
            GroupDetailActionButton(
                text = if (state.joining) "报名中..." else submitText,
                joining = state.joining,
                enabled = !isClosed,
                canJoin = !isClosed && !state.joining,
                modifier = Modifier.fillMaxWidth(),
                onClick = { onEvent(GroupBuyDetailEvent.Join) },
            )
        }
    }
}
