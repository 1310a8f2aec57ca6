/*
 * Screen state for group join approvals: pending and processed lists, each with its own page
 * number and has-more flag, plus loading, in-progress and error fields.
 */
package com.garderex.userapp.feature.message

import com.garderex.userapp.core.mvi.UiState

data class GroupApprovalState(
    val pending: List<GroupApprovalApplication> = emptyList(),
    val processed: List<GroupApprovalApplication> = emptyList(),
    val loading: Boolean = false,
    val processingApplicationId: Long? = null,
    val pendingPage: Int = 0,
    val processedPage: Int = 0,
    val pendingHasMore: Boolean = false,
    val processedHasMore: Boolean = false,
    val loadingMore: Boolean = false,
    val error: String? = null,
) : UiState
