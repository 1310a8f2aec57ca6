/*
 * Holds the immutable state of a group-buy screen: group and activity lists, the current choices,
 * rule markup, paging position and separate loading and error flags for first load, refresh and
 * load-more.
 */
package com.garderex.userapp.feature.groupbuy

import com.garderex.userapp.core.mvi.UiState
import com.garderex.userapp.domain.model.GroupBuyActivity
import com.garderex.userapp.domain.model.GroupBuyGroup

/**
 * Both selection fields default to -1 when nothing is chosen; paging starts at page 1 with hasMore
 * true.
 */
data class GroupBuyState(
    val groups: List<GroupBuyGroup> = emptyList(),
    val activities: List<GroupBuyActivity> = emptyList(),
    val selectedGroupIndex: Int = -1,
    val selectedPeople: Int = -1,
    val ruleHtml: String = "",
    val page: Int = 1,
    val hasMore: Boolean = true,
    val isLoading: Boolean = false,
    val isRefreshing: Boolean = false,
    val isLoadingMore: Boolean = false,
    val error: String? = null,
    val loadMoreError: String? = null,
) : UiState
