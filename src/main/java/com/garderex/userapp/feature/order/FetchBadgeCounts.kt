/*
 * Loads badge counts for the current user; on any non-success result the state is left unchanged.
 */
package com.garderex.userapp.feature.order

import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.domain.repository.OrderCenterRepository

@Suppress("unused")
private suspend fun OrderViewModel.fetchBadgeCounts(repo: OrderCenterRepository) {
    when (val result = repo.getBadgeCounts(userId)) {
        is ApiResult.Success -> updateState { it.copy(badgeCounts = result.data) }
        else -> Unit
    }
}
