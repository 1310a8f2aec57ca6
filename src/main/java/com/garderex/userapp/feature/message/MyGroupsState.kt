/*
 * Holds the groups screen state: created and joined lists kept apart, the selected tab, loading
 * and refreshing flags, and an optional error message.
 */
package com.garderex.userapp.feature.message

import com.garderex.userapp.core.mvi.UiState
import com.garderex.userapp.domain.model.GroupChat

data class MyGroupsState(
    val selectedTab: MyGroupsTab = MyGroupsTab.CREATED,
    val createdGroups: List<GroupChat> = emptyList(),
    val joinedGroups: List<GroupChat> = emptyList(),
    val loading: Boolean = false,
    val refreshing: Boolean = false,
    val errorMessage: String? = null,
) : UiState {
    /**
     * Returns createdGroups on CREATED and joinedGroups otherwise.
     */
    val visibleGroups: List<GroupChat>
        get() = if (selectedTab == MyGroupsTab.CREATED) createdGroups else joinedGroups
}
