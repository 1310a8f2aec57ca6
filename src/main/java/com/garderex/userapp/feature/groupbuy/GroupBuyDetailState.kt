/*
 * Immutable UI state for the group-buy detail screen.
 */
package com.garderex.userapp.feature.groupbuy

import com.garderex.userapp.core.mvi.UiState
import com.garderex.userapp.domain.model.GroupBuyProductDetail

/**
 * The defaults describe the screen before anything loads: no detail, no attribute chosen, quantity
 * one, sheet hidden, no error.
 */
data class GroupBuyDetailState(
    val detail: GroupBuyProductDetail? = null,
    val selectedAttrValueId: String = "",
    val quantity: Int = 1,
    val showSpecSheet: Boolean = false,
    val loading: Boolean = false,
    val joining: Boolean = false,
    val error: String? = null,
) : UiState
