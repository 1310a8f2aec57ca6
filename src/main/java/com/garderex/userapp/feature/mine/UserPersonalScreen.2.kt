/*
 * Builds the scrollable body of a user's profile page: a pull-to-refresh box around a lazy list
 * with a profile header, pinned tabs and a content item. Taps either send a UserPersonalEvent to
 * the view model (refresh, follow toggle, medal, tab selection) or call a navigation callback with
 * ids read from the current state. State is read through userPersonalState on each recomposition.
 * The report and follow actions are handed to the header as null when the viewer may not act on
 * this user. Report dialog visibility lives in a MutableState owned by the caller, and this code
 * only ever sets it to true.
 */
package com.garderex.userapp.feature.mine

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.domain.model.Medal
import com.garderex.userapp.domain.model.canReportOrBlockUser
import com.garderex.userapp.domain.model.showUserFollowAction

/**
 * Reading value inside a composable subscribes that composable to later changes of the state.
 */
private fun getBooleanState(state: MutableState<Boolean>): Boolean = state.value

/**
 * Writing value schedules recomposition of every composable that read it.
 */
private fun setBooleanState(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getSafetyAction(state: MutableState<PersonalSafetyAction>): PersonalSafetyAction = state.value

private fun getSafetyResult(state: MutableState<PersonalSafetyResult>): PersonalSafetyResult = state.value

/**
 * userId is used for the followers and fans callbacks, while the permission checks compare the ids
 * held in state.
 */
@Composable
private fun userPersonalContent(model: UserPersonalViewModel, state: State<UserPersonalState>, listState: LazyListState, onNavigateBack: () -> Unit, onAvatarClick: (Long, String, String) -> Unit, onMerchantClick: (Long) -> Unit, onFollowersClick: (Long) -> Unit, onFansClick: (Long) -> Unit, onWorkClick: (Long) -> Unit, showReportDialog: MutableState<Boolean>, userId: Long) {
    // Keyed on model so the lambda keeps its identity across recompositions, and a new one is made
    // only if the view model changes.
    val onRefresh = androidx.compose.runtime.remember(model) {
        { model.sendEvent(UserPersonalEvent.Refresh) }
    }
    // The spinner follows the refreshing flag, so it keeps showing until the view model clears
    // that flag after handling Refresh.
    PullToRefreshBox(
        isRefreshing = userPersonalState(state).refreshing,
        onRefresh = onRefresh,
        modifier = Modifier.fillMaxSize(),
        content = {
            val listModifier = Modifier.fillMaxSize()
            LazyColumn(
                modifier = listModifier,
                state = listState,
                content = {
                    item(key = "profile_header") {
                        val profile = userPersonalState(state).profile
                        val socialCount = userPersonalState(state).socialCount
                        // When canReportOrBlockUser is false, ProfileHeader receives null instead
                        // of a report action. The remember inside the branch is tracked by its
                        // position in the composition, so switching branches drops it.
                        val reportAction = if (canReportOrBlockUser(userPersonalState(state).currentUserId, userPersonalState(state).userId)) {
                            androidx.compose.runtime.remember(showReportDialog) {
                                { setBooleanState(showReportDialog, true) }
                            }
                        } else {
                            null
                        }
                        // As with reporting, the follow toggle is null whenever
                        // showUserFollowAction rejects the viewer and profile pair.
                        val toggleFollow = if (showUserFollowAction(
                            userPersonalState(state).currentUserId,
                            userPersonalState(state).userId
                        )) {
                            androidx.compose.runtime.remember(model) {
                                { model.sendEvent(UserPersonalEvent.ToggleFollow) }
                            }
                        } else {
                            null
                        }
                        // Keyed on the state holder rather than its value, so the lambda reads the
                        // latest profile at click time.
                        val avatarClickAction = androidx.compose.runtime.remember(state, onAvatarClick) { { profileAvatarClick(onAvatarClick, state) } }
                        val merchantClickAction = androidx.compose.runtime.remember(state, onMerchantClick) { { profileMerchantClick(onMerchantClick, state) } }
                        // Takes the userId parameter, not the id in state, so these counts open
                        // lists for the id the screen was given.
                        val followersClickAction = androidx.compose.runtime.remember(onFollowersClick, userId) { { followersClick(onFollowersClick, userId) } }
                        val fansClickAction = androidx.compose.runtime.remember(onFansClick, userId) { { fansClick(onFansClick, userId) } }
                        // The tapped medal is carried inside the ShowMedal event.
                        val onMedalClick = androidx.compose.runtime.remember(model) { { medal: Medal ->
                            model.sendEvent(UserPersonalEvent.ShowMedal(medal))
                        }
                        }
                        ProfileHeader(
                            profile,
                            socialCount,
                            onNavigateBack,
                            reportAction,
                            toggleFollow,
                            avatarClickAction,
                            merchantClickAction,
                            followersClickAction,
                            fansClickAction,
                            onMedalClick
                        )
                    }
                    stickyHeader(key = "content_tabs") {
                        val tabsModifier = Modifier
                            .fillMaxWidth()
                            .background(AppColors.surface)
                        // The surface background keeps the pinned tabs opaque over list rows that
                        // scroll beneath them.
                        Column(tabsModifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start, content = {
                            // Once the header has scrolled away, pad the pinned tabs below the status bar
                            if (listState.firstVisibleItemIndex > 0) {
                                Spacer(modifier = Modifier.fillMaxWidth().height(UserPersonalLayout.statusBarHeight))
                            }
                            val onTabSelected = androidx.compose.runtime.remember(model) {
                                { tab: MineNoteTab ->
                                    model.sendEvent(UserPersonalEvent.SelectTab(tab))
                                }
                            }
                            ProfileTabs(userPersonalState(state).selectedTab, onTabSelected)
                        })
                    }
                    item(key = "content") {
                        // Passes the item's LazyItemScope on to profileContent.
                        profileContent(onWorkClick, model, state, this)
                    }
                }
            )
        }
    )
}

private fun profileAvatarClick(onAvatarClick: (Long, String, String) -> Unit, state: State<UserPersonalState>) {
    // Before a profile has loaded, the tap does nothing.
    val profile = userPersonalState(state).profile ?: return
    onAvatarClick(profile.id, profile.nickname, profile.avatarUrl)
}

// Only positive merchant ids are opened
private fun profileMerchantClick(onMerchantClick: (Long) -> Unit, state: State<UserPersonalState>) {
    // A null profile or a null merchantId also skips the call. For example, merchantId 0 is
    // ignored and 42 opens.
    userPersonalState(state).profile?.merchantId?.takeIf { it > 0L }?.let(onMerchantClick)
}

/**
 * Forwards the screen's userId unchanged.
 */
private fun followersClick(onFollowersClick: (Long) -> Unit, userId: Long) {
    onFollowersClick(userId)
}

/**
 * Forwards the screen's userId unchanged.
 */
private fun fansClick(onFansClick: (Long) -> Unit, userId: Long) {
    onFansClick(userId)
}
