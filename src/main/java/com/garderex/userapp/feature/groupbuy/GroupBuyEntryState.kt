/*
 * Immutable state of the group-buy entry, recording whether it is visible and whether it is
 * loading; both start false.
 */
package com.garderex.userapp.feature.groupbuy

import com.garderex.userapp.core.mvi.UiState

data class GroupBuyEntryState(
    val visible: Boolean = false,
    val loading: Boolean = false,
) : UiState
